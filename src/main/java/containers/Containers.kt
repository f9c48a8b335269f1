/*
 * Layout helpers for built views: linear, grid and wrapping containers, a frame whose touch
 * interception a listener decides, a listener that blocks all touches, and an input field that can
 * be switched off.
 */
package containers

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout

interface ClippingHost {
    fun setNeedClipping(needClipping: Boolean)
}

interface PathHolderView {
    val path: String?
}

class LinearContainerLayout(context: Context) : LinearLayout(context)

class GridContainerLayout(context: Context) : GridLayout(context) {
    // The lambda may pass negative counts; a grid has at least one column.
    override fun setColumnCount(columnCount: Int) = super.setColumnCount(columnCount.coerceAtLeast(1))
}

// Flows children in rows (direction 0) or columns (1), wrapping at the edge.
class WrapContainerLayout(context: Context) : ViewGroup(context) {
    var wrapDirection = 0
        private set

    fun setWrapDirection(direction: Int) {
        // Setting the same direction again skips the relayout.
        if (direction != wrapDirection) { wrapDirection = direction; requestLayout() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // Children are measured with the parent's specs; this view's own size comes from the
        // default View measurement, not from the wrapped lines.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rows = wrapDirection == 0
        // Positions are relative to this view, so l and t only feed the limit; padding and margins
        // take no part.
        val limit = if (rows) r - l else b - t
        var main = 0; var cross = 0; var line = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val m = if (rows) c.measuredWidth else c.measuredHeight
            val x = if (rows) c.measuredHeight else c.measuredWidth
            // A child starts a new line only when the current line is non-empty, so one wider than
            // the limit sits alone. In rows with width 300 and children 120x40, 120x50 and 120x30,
            // the third would end at 360, so it moves to (0, 50).
            if (main > 0 && main + m > limit) { main = 0; cross += line; line = 0 }
            if (rows) c.layout(main, cross, main + m, cross + x) else c.layout(cross, main, cross + x, main + m)
            main += m; line = maxOf(line, x)
        }
    }
}

class InterceptingFrameLayout(context: Context) : FrameLayout(context) {
    fun interface OnInterceptTouchEventListener {
        fun onInterceptTouchEvent(target: View, ev: MotionEvent): Boolean
    }

    private var listener: OnInterceptTouchEventListener? = null

    fun setOnInterceptTouchEventListener(listener: OnInterceptTouchEventListener?) { this.listener = listener }

    /**
     * A null listener falls back to normal interception.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) =
        listener?.onInterceptTouchEvent(this, ev) ?: super.onInterceptTouchEvent(ev)
}

class TouchBlocker : InterceptingFrameLayout.OnInterceptTouchEventListener {
    /**
     * Always intercepting keeps every touch from the children; the shared instance holds no state.
     */
    override fun onInterceptTouchEvent(target: View, ev: MotionEvent) = true

    companion object { @JvmField val INSTANCE = TouchBlocker() }
}

class InputView(context: Context) : EditText(context) {
    fun setInputEnabled(enabled: Boolean) {
        // The focus flags follow enabled, so a disabled field cannot take focus.
        isEnabled = enabled
        isFocusable = enabled
        isFocusableInTouchMode = enabled
    }
}
