/*
 * Keeps bottom-sheet layout values (offsets, insets, parent height and state) with a weak
 * reference to the sheet view.
 */
package com.velvovik.internal.consent

import android.view.View
import java.lang.ref.WeakReference

// Bottom-sheet offsets; state 4 = collapsed.
class SheetBehavior(val viewRef: WeakReference<View>?, @JvmField var peekHeight: Int) {
    @JvmField var insetTop = 0
    @JvmField var gestureInsetBottom = 0
    @JvmField var collapsedOffset = 0
    @JvmField var fitToContents = true
    @JvmField var parentHeight = 0
    @JvmField var fitToContentsOffset = 0
    @JvmField var state = 4

    /**
     * Takes the larger of the two: peek 100 and inset 48 give 100, while peek 0 gives 48.
     */
    fun calculatePeekHeight() = maxOf(peekHeight, gestureInsetBottom)
}
