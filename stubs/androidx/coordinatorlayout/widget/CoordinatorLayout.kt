// Stand-in for AndroidX CoordinatorLayout: holds the last window insets (o) and the draw-status-bar flag (p).
package androidx.coordinatorlayout.widget

import android.content.Context
import android.view.ViewGroup
import compat.WindowInsetsWrapper

open class CoordinatorLayout(context: Context) : ViewGroup(context) {
    @JvmField var o: WindowInsetsWrapper? = null
    @JvmField var p = false

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
