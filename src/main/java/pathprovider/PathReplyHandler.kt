/*
 * Answers each path_provider channel message by calling the PathProviderApi method chosen by
 * index, then wraps the result or error in a Pigeon reply list.
 */
package pathprovider

import android.util.Log
import messagechannel.BasicMessageChannel

/**
 * Order matters: handler index 6 reads the directory as an ordinal into this list, so 0 is root
 * and 6 is pictures.
 */
enum class StorageDirectory { root, music, podcasts, ringtones, alarms, notifications, pictures, movies, downloads, dcim, documents }

// The path_provider Pigeon api; the host app's plugin implements it.
interface PathProviderApi {
    fun getTemporaryPath(): String?
    fun getApplicationSupportPath(): String?
    fun getApplicationDocumentsPath(): String?
    fun getApplicationCachePath(): String?
    fun getExternalStoragePath(): String?
    fun getExternalCachePaths(): List<String?>
    fun getExternalStoragePaths(directory: StorageDirectory): List<String?>?
}

// Pigeon reply: [result], or [error, type name, details] when the api throws.
fun pigeonReply(reply: BasicMessageChannel.Reply, call: () -> Any?) {
    reply.reply(
        try {
            // A null result still yields a one-element list, so a success reply is never empty.
            arrayListOf(call())
        } catch (t: Throwable) {
            // Any Throwable, including an Error, becomes an error reply instead of escaping the
            // handler.
            arrayListOf(t.toString(), t.javaClass.simpleName, "Cause: ${t.cause}, Stacktrace: ${Log.getStackTraceString(t)}")
        }
    )
}

class PathReplyHandler(private val api: PathProviderApi, private val index: Int) : BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply) = pigeonReply(reply) {
        // Index 6 and any higher index read the directory; a missing or non-numeric argument
        // throws inside pigeonReply and becomes an error reply.
        when (index) {
            0 -> api.getTemporaryPath()
            1 -> api.getApplicationSupportPath()
            2 -> api.getApplicationDocumentsPath()
            3 -> api.getApplicationCachePath()
            4 -> api.getExternalStoragePath()
            5 -> api.getExternalCachePaths()
            else -> api.getExternalStoragePaths(StorageDirectory.values()[((message as List<*>)[0] as Number).toInt()])
        }
    }
}
