/*
 * Times a render from construction to the first finish call and logs the elapsed uptime in
 * milliseconds.
 */
package render

import android.os.SystemClock
import android.util.Log

class RenderSession {
    private val startedAt = SystemClock.uptimeMillis()
    var finishedAt = -1L
        private set

    fun finish() {
        // Later calls return here, so only the first finish is timed.
        if (finishedAt >= 0) return
        finishedAt = SystemClock.uptimeMillis()
        Log.println(Log.DEBUG, "CAS.AI", "Render finished in ${finishedAt - startedAt} ms")
    }
}
