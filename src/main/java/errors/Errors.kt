/*
 * Models and views for an error counter with a details panel. ErrorModel carries the counts and
 * texts. ErrorVisualizer installs a listener on the binding when it is constructed. DetailsAction
 * serves the panel's two buttons, either hiding the details through the binding or copying the
 * shown text to the clipboard.
 */
package errors

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import visual.ErrorBindingModel

data class ErrorModel(
    val showDetails: Boolean,
    val errorCount: Int,
    val warningCount: Int,
    val errorDetails: String,
    val warningDetails: String,
) {
    /**
     * Both counts give "errors/warnings", for example 3 and 2 give "3/2"; a single nonzero count
     * is shown alone; both zero give an empty string.
     */
    fun counterText() = when {
        errorCount > 0 && warningCount > 0 -> "$errorCount/$warningCount"
        errorCount > 0 -> "$errorCount"
        warningCount > 0 -> "$warningCount"
        else -> ""
    }
}

// Shows the binding's models on root (DispatchLambda kind 27).
class ErrorVisualizer(val root: ViewGroup, val binding: ErrorBindingModel) {
    var counterContainer: ViewGroup? = null
    var detailsView: ErrorDetailsView? = null
    var lastModel: ErrorModel? = null

    init { binding.listener = app.dispatch.DispatchLambda(this, 27) }
}

// Kind 0 closes the details, kind 1 copies their text.
class DetailsAction(private val visualizer: ErrorVisualizer, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Every kind other than 0 copies; if detailsView is null, the clip gets null text.
        if (kind == 0) visualizer.binding.showDetails = false
        else (v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("errors", visualizer.detailsView?.messageView?.text))
    }
}

class ErrorDetailsView(context: Context, hideAction: DetailsAction, copyAction: DetailsAction) : LinearLayout(context) {
    val messageView = TextView(context)

    init {
        orientation = VERTICAL
        addView(Button(context).apply { text = "Hide"; setOnClickListener(hideAction) })
        addView(Button(context).apply { text = "Copy"; setOnClickListener(copyAction) })
        // The scroll view gets zero height and weight 1, so it fills whatever space the two
        // buttons leave.
        addView(ScrollView(context).apply { addView(messageView) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }
}
