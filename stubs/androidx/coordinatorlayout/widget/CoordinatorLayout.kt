// Stand-in for AndroidX CoordinatorLayout: holds the last window insets and the draw-status-bar flag.
package androidx.coordinatorlayout.widget

import android.content.Context
import android.view.ViewGroup
import compat.WindowInsetsWrapper

open class CoordinatorLayout(context: Context) : ViewGroup(context) {
    @JvmField var lastInsets: WindowInsetsWrapper? = null
    @JvmField var drawStatusBarBackground = false

    /**
     * Lays out nothing, unlike AndroidX's, which positions children through their behaviors.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
