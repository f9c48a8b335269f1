/*
 * Keeps snapshots of the latest errors and warnings, and pushes a new ErrorModel to the listener
 * whenever the observer fires or showDetails is set.
 */
package visual

import bindings.ErrorObserver
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher
import core.ObserverRegistration
import errors.ErrorModel

// Turns a TagState's errors and warnings into ErrorModels for the visualizer (rebound by kind 28).
class ErrorBindingModel {
    var subscription: ObserverRegistration? = null
    val dispatcher = PlatformDispatcher(11)
    var listener: ((ErrorModel) -> Any?)? = null
    private var errors = emptyList<Throwable>()
    private var warnings = emptyList<Throwable>()
    var showDetails = false
        set(value) { field = value; push() }
    /**
     * Copies the lists, so later changes to the tag's lists do not alter what was already pushed.
     */
    val observer = ErrorObserver { e, w -> errors = e.toList(); warnings = w.toList(); push() }

    private fun push() {
        // Each message goes on its own line, with toString used when a throwable has no message.
        val text = { l: List<Throwable> -> l.joinToString("\n") { it.message ?: it.toString() } }
        listener?.invoke(ErrorModel(showDetails, errors.size, warnings.size, text(errors), text(warnings)))
    }
}
