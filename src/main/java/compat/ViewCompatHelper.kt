/*
 * Static wrapper that reads a view's transition name, which may be null.
 */
package compat

import android.view.View

object ViewCompatHelper {
    @JvmStatic fun getTransitionName(view: View): String? = view.transitionName
}
