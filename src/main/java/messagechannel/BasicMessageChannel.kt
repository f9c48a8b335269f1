/*
 * Lets typed values travel over a binary messenger. Incoming bytes are decoded with the codec and
 * handed to a typed handler, and that handler's reply is encoded back to bytes. The handler runs
 * on taskQueue. If decoding or the handler throws a RuntimeException, the failure is logged and
 * answered with a null reply. A null handler unregisters the channel.
 */
package messagechannel

import android.util.Log
import channels.BinaryMessenger
import com.velvovik.adapters.exchange.rendering.sdk.calendar.QueueHandle
import java.nio.ByteBuffer

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): Any?
}

// The last ctor argument is always 1 at every call site; it is kept, not interpreted.
class BasicMessageChannel(
    @JvmField val messenger: BinaryMessenger,
    @JvmField val name: String,
    @JvmField val codec: MessageCodec,
    @JvmField val taskQueue: QueueHandle?,
    @JvmField val kind: Int
) {
    fun interface MessageHandler { fun onMessage(message: Any?, reply: Reply) }

    fun interface Reply { fun reply(reply: Any?) }

    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            channels.MessageHandler { message, reply ->
                try {
                    // Each reply is encoded before it is sent back, so the codec must support the
                    // reply's type.
                    h.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) }
                } catch (e: RuntimeException) {
                    Log.println(Log.ERROR, "CAS.AI", "Failed to handle message on $name: $e")
                    reply.reply(null)
                }
            }
        }, taskQueue)
    }
}
