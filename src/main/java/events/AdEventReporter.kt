/*
 * Runs a listener callback inline when already on the main looper, and otherwise posts it to the
 * UI handler, so ordering against the caller differs between the two cases.
 */
package events

import ads.AdContentListener
import android.os.Looper
import com.velvovik.sdk.base.TaskScheduler
import logging.LogUtils

// Delivers one content event on the main thread: 1 complete, 2 closed, 3 show failed (arg = message).
class AdEventReporter(private val listener: AdContentListener) {
    fun report(kind: Int, arg: Any?) {
        val task = Runnable {
            try {
                // Any kind other than 1 or 2 ends in onShowFailed; arg must then be a String or
                // null.
                when (kind) {
                    1 -> listener.onComplete()
                    2 -> listener.onClosed()
                    else -> listener.onShowFailed(arg as String?)
                }
            } catch (e: Throwable) {
                // Listener exceptions are logged and never rethrown to the poster.
                LogUtils.log(e, "Ad callback error: ", e)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else TaskScheduler.uiHandler.post(task)
    }
}
