/*
 * Writes an info-level message to Android's log under the given tag.
 */
package logging

import android.util.Log

object SubscriptionLog {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
