/*
 * Window inset wrapping, an inset listener contract, and a weakly keyed per-view map whose entries
 * vanish with their views.
 */
package compat

import android.view.View
import android.view.WindowInsets
import java.util.WeakHashMap

data class WindowInsetsWrapper(val impl: WindowInsets) {
    fun systemWindowInsetTop(): Int = impl.systemWindowInsetTop
}

interface WindowInsetsListener {
    fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsWrapper): WindowInsetsWrapper
}

object ViewHelper {
    @JvmField val viewMap = WeakHashMap<View, Any?>()
}
