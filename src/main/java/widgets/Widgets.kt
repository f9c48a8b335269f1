/*
 * Provides a click action that opens error details, a frame layout that toggles clipping, and a
 * TextView that ends cut-off text with a custom ellipsis.
 */
package widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import containers.ClippingHost
import errors.ErrorVisualizer

interface WidgetBinder

// Kind 12 opens the error details.
class ClickAction(private val target: Any?, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Setting showDetails makes the binding model push a new ErrorModel.
        if (kind == 12) (target as ErrorVisualizer).binding.showDetails = true
    }
}

class FrameContainerLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr), ClippingHost {
    /**
     * Turns clipping of the children and of the outline on or off together, then redraws.
     */
    override fun setNeedClipping(needClipping: Boolean) {
        clipChildren = needClipping
        clipToOutline = needClipping
        invalidate()
    }
}

// Ends text cut at maxLines with a custom ellipsis.
class EllipsizedTextView(context: Context) : TextView(context), WidgetBinder {
    private var ellipsis: CharSequence = "…"

    fun setEllipsis(ellipsis: CharSequence) {
        this.ellipsis = ellipsis
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val l = layout ?: return
        // Text is cut only when it overflows maxLines; if the last allowed line ends at or past
        // the text length, all of it fits.
        if (l.lineCount < maxLines || l.getLineEnd(maxLines - 1) >= text.length) return
        val end = l.getLineEnd(maxLines - 1) - ellipsis.length
        if (end <= 0) return
        // Keeps the text up to the last line's end minus the ellipsis length, then measures again.
        // For example, a line ending at 10 with "…more" keeps 5 characters.
        text = TextUtils.concat(text.subSequence(0, end), ellipsis)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
