/*
 * Defines the preferences API that is reached over message channels, and the handler that turns
 * each message into one API call. Each handler is fixed to one operation index. It reads the
 * argument list, takes the key or prefix first, casts the remaining arguments, and hands the
 * call's result to pigeonReply.
 */
package sharedpreferences

import messagechannel.BasicMessageChannel
import pathprovider.StandardMessageCodec
import pathprovider.pigeonReply

// The shared_preferences Pigeon api; the host app's plugin implements it.
interface SharedPreferencesApi {
    fun remove(key: String): Boolean
    fun setBool(key: String, value: Boolean): Boolean
    fun setString(key: String, value: String): Boolean
    /**
     * Takes a Long, because the handler widens any Number it receives.
     */
    fun setInt(key: String, value: Long): Boolean
    fun setDouble(key: String, value: Double): Boolean
    fun setEncodedStringList(key: String, value: String): Boolean
    fun setDeprecatedStringList(key: String, value: List<String>): Boolean
    fun clear(prefix: String, allowList: List<String>?): Boolean
    fun getAll(prefix: String, allowList: List<String>?): Map<String, Any?>
}

class SharedPreferencesCodec : StandardMessageCodec() {
    companion object {
        @JvmField val INSTANCE = SharedPreferencesCodec()
    }
}

@Suppress("UNCHECKED_CAST")
class SharedPreferencesReplyHandler(private val api: SharedPreferencesApi, private val index: Int) :
    BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = pigeonReply(reply) {
        val args = message as List<*>
        val key = args[0] as String
        when (index) {
            0 -> api.remove(key)
            1 -> api.setBool(key, args[1] as Boolean)
            2 -> api.setString(key, args[1] as String)
            // Small integers may arrive boxed as Int, so any Number is widened to Long.
            3 -> api.setInt(key, (args[1] as Number).toLong())
            4 -> api.setDouble(key, args[1] as Double)
            5 -> api.setEncodedStringList(key, args[1] as String)
            6 -> api.setDeprecatedStringList(key, args[1] as List<String>)
            // Index 7 and every unlisted index pass the first argument as a key prefix, and the
            // allow list may be null.
            7 -> api.clear(key, args[1] as List<String>?)
            else -> api.getAll(key, args[1] as List<String>?)
        }
    }
}
