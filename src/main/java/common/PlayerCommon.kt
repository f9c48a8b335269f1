/*
 * Small helpers: an argument check, a release signal on a ConditionVariable, and a current-value
 * interface.
 */
package common

import android.os.ConditionVariable

object Assertions {
    @JvmStatic fun checkArgument(condition: Boolean) { if (!condition) throw IllegalArgumentException() }
}

class ReleasableHolder {
    @JvmField val released = ConditionVariable()
    fun markReleased() = released.open()
}

fun interface Timed { fun current(): Int }
