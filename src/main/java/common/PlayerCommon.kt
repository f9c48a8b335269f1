package common

import android.os.Build
import android.os.ConditionVariable
import android.util.Log

object Util { @JvmField val version = Build.VERSION.SDK_INT }

object Log2 {
    @JvmStatic fun checkArgument(condition: Boolean) { if (!condition) throw IllegalArgumentException() }
    @JvmStatic fun error(tag: String, message: String, t: Throwable?) { Log.e(tag, message, t) }
}

class ReleasableHolder {
    @JvmField val released = ConditionVariable()
    fun markReleased() = released.open()
}

fun interface Timed { fun current(): Int }
