// Stand-in for the Flutter engine's ProcessTextPlugin: the activities that take ACTION_PROCESS_TEXT, started for a result.
package io.flutter.plugin.text

import android.app.Activity
import android.content.Intent
import methodchannel.Reply
import processtext.ProcessTextHandler

class ProcessTextPlugin(private val activity: Activity) : ProcessTextHandler {
    private val replies = HashMap<Int, Reply>()
    private var requests = 0

    private fun activities() = activity.packageManager.queryIntentActivities(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)

    override fun queryTextActions() = activities().associate { it.activityInfo.name to it.loadLabel(activity.packageManager).toString() }

    override fun processTextAction(text: String, labelKey: String, isTextEditable: Boolean, reply: Reply) {
        val info = activities().firstOrNull { it.activityInfo.name == labelKey }?.activityInfo
            ?: return reply.error("error", "Text processing activity not found", null)
        val code = requests++
        replies[code] = reply
        activity.startActivityForResult(Intent(Intent.ACTION_PROCESS_TEXT).setClassName(info.packageName, info.name).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, text).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, !isTextEditable), code)
    }

    // The activity hands its results here; the reply is the processed text, or null when cancelled.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val reply = replies.remove(requestCode) ?: return false
        reply.success(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(Intent.EXTRA_PROCESS_TEXT) else null)
        return true
    }
}
