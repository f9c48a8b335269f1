/*
 * Writes messages to Android's log under one fixed tag, putting the caller's tag inside the text.
 */
package logging

import android.util.Log

typealias Logger = LogUtils

object LogUtils {
    @JvmStatic
    fun log(level: Int, tag: String, msg: String?) {
        Log.println(level, "CAS.AI", "$tag: $msg")
    }

    @JvmStatic
    fun print(level: Int, tag: String, msg: String) {
        Log.println(level, "CAS.AI", tag + msg)
    }

    @JvmStatic
    fun log(t: Throwable, prefix: String, cause: Throwable) {
        // The class name of t goes into the text, while cause supplies the logged stack trace.
        Log.e("CAS.AI", prefix + t.javaClass.name, cause)
    }
}
