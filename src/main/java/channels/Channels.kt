/*
 * Defines the binary messaging contracts for platform channels and a method codec built on
 * StandardMessageCodec. A method call is encoded as two consecutive values: the method name, then
 * the arguments. A reply envelope starts with one byte: 0 followed by the result for success, or 1
 * followed by code, message and details for an error. Messengers pass raw ByteBuffers to a
 * MessageHandler together with a BinaryReply, through which method-channel wrappers return these
 * envelopes.
 */
package channels

import com.velvovik.adapters.exchange.rendering.sdk.calendar.QueueHandle
import pathprovider.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface BinaryMessenger {
    fun makeBackgroundTaskQueue(): QueueHandle
    /**
     * Unless overridden, a task queue is a background one.
     */
    fun makeTaskQueue(): QueueHandle = makeBackgroundTaskQueue()
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)
    fun setMessageHandler(channel: String, handler: MessageHandler?, taskQueue: QueueHandle?)
    fun setMessageHandler(channel: String, handler: MessageHandler?)
}

fun interface BinaryReply { fun reply(reply: ByteBuffer?) }

fun interface MessageHandler { fun onMessage(message: ByteBuffer?, reply: BinaryReply) }

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: MethodResult) }

interface MethodResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}

interface MethodCodec {
    fun encodeMethodCall(call: MethodCall): ByteBuffer
    fun decodeMethodCall(message: ByteBuffer): MethodCall
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer
    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer
}

class TaskQueueOptions {
    /**
     * Queues are serial unless this is set to false.
     */
    var isSerial = true
}

class StandardMessageCodecHolder(private val codec: StandardMessageCodec) : MethodCodec {
    override fun encodeMethodCall(call: MethodCall) = write { codec.writeValue(it, call.method); codec.writeValue(it, call.arguments) }

    override fun decodeMethodCall(message: ByteBuffer): MethodCall {
        // Sets little-endian order on the caller's buffer before any value is read.
        message.order(ByteOrder.LITTLE_ENDIAN)
        val method = codec.readValue(message)
        val args = codec.readValue(message)
        // The call is accepted only if the first value is a String and nothing follows the two
        // values. A non-string name or trailing bytes raise IllegalArgumentException.
        if (method is String && !message.hasRemaining()) return MethodCall(method, args)
        throw IllegalArgumentException("Method call corrupted")
    }

    /**
     * For example, success(true) becomes the byte 0 followed by the codec's encoding of true.
     */
    override fun encodeSuccessEnvelope(result: Any?) = write { it.write(0); codec.writeValue(it, result) }

    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?) = write {
        it.write(1); codec.writeValue(it, errorCode); codec.writeValue(it, errorMessage); codec.writeValue(it, errorDetails)
    }

    /**
     * Runs body against a fresh stream and wraps the bytes, with position zero and limit at their
     * length.
     */
    private fun write(body: (ByteArrayOutputStream) -> Unit): ByteBuffer = ByteBuffer.wrap(ByteArrayOutputStream().also(body).toByteArray())

    companion object {
        // Shared instance over StandardMessageCodec.INSTANCE.
        @JvmField val INSTANCE = StandardMessageCodecHolder(StandardMessageCodec.INSTANCE)
    }
}
