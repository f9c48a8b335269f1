/*
 * Pairs a channel name with a method codec over a BinaryMessenger. invokeMethod sends an encoded
 * call and asks for no reply. setMethodCallHandler wraps the handler so each incoming message is
 * decoded and dispatched, then answered through a MethodResult that encodes success and error
 * envelopes.
 */
package com.velvovik.adapters.exchange.rendering.sdk

import channels.BinaryMessenger
import channels.MessageHandler
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodCodec
import channels.MethodResult

class NamedMethodChannel(
    @JvmField val messenger: BinaryMessenger,
    @JvmField val name: String,
    @JvmField val codec: MethodCodec
) {
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), null)

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            MessageHandler { message, reply ->
                try {
                    // A null message fails the !! check and, like a decode error or a handler's
                    // runtime exception, is answered with an "error" envelope.
                    h.onMethodCall(codec.decodeMethodCall(message!!), object : MethodResult {
                        override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                        // Not-implemented is signalled by a null reply rather than by an envelope.
                        override fun notImplemented() = reply.reply(null)
                    })
                } catch (e: RuntimeException) {
                    // Only exceptions thrown synchronously are caught here; a handler that replies
                    // later sends its own result.
                    reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
                }
            }
        })
    }
}
