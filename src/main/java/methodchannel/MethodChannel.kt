/*
 * Encodes messages and method calls as UTF-8 JSON text in byte buffers. JsonMessageFormat turns
 * any value into JSON bytes and parses bytes back, rejecting trailing content. JsonCallCodec
 * builds its call and reply envelopes on top of that format.
 */
package methodchannel

import channels.MethodCall
import channels.MethodCodec
import messagechannel.MessageCodec
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

typealias MethodCallHandler = channels.MethodCallHandler
typealias MethodInvocation = channels.MethodCall
typealias ResultCallback = channels.MethodResult
typealias Reply = channels.MethodResult

class JsonMessageFormat : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val json = JSONObject.wrap(message ?: return null)
        // A bare string is quoted so the bytes form valid JSON, for example hi becomes "hi"; other
        // wrapped values already print as JSON.
        return ByteBuffer.wrap((if (json is String) JSONObject.quote(json) else json.toString()).toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        // Consumes the buffer's remaining bytes, leaving its position at the limit.
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        val tokener = JSONTokener(String(bytes))
        val value = tokener.nextValue()
        // Content after the first value fails, so "1 2" is rejected.
        require(!tokener.more()) { "Invalid JSON" }
        return value
    }

    companion object {
        @JvmField val INSTANCE = JsonMessageFormat()
    }
}

// Method calls are {"method":…, "args":…}; replies are [result] or [code, message, details].
class JsonCallCodec : MethodCodec {
    override fun encodeMethodCall(call: MethodCall) =
        encode(JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)))

    override fun decodeMethodCall(message: ByteBuffer): MethodCall {
        val json = JsonMessageFormat.INSTANCE.decodeMessage(message)
        require(json is JSONObject) { "Invalid method call: $json" }
        // JSON null args become Kotlin null; a missing method key makes getString throw
        // JSONException.
        return MethodCall(json.getString("method"), json.opt("args").takeIf { it != JSONObject.NULL })
    }

    override fun encodeSuccessEnvelope(result: Any?) = encode(JSONArray().put(JSONObject.wrap(result)))

    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        encode(JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails)))

    /**
     * encodeMessage returns null only for null input, and every caller here passes a JSON object
     * or array.
     */
    private fun encode(json: Any) = JsonMessageFormat.INSTANCE.encodeMessage(json)!!

    companion object {
        @JvmField val INSTANCE = JsonCallCodec()
    }
}
