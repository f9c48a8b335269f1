/*
 * Margin layout params that also carry an optional window-insets behavior for the child.
 */
package layout

import android.view.ViewGroup
import compat.WindowInsetsListener

class ChildLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField var behavior: WindowInsetsListener? = null
}
