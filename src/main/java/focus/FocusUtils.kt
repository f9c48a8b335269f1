/*
 * Clears a view's focus, then hides the soft keyboard for its window, skipping that step if no
 * input manager is returned.
 */
package focus

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object FocusUtils {
    @JvmStatic fun releaseFocus(view: View) {
        view.clearFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
