/*
 * Holds editing state (the text plus its selection and composing bounds), reachable through input
 * configuration's optional autofill. Also declares a handler that answers every method call with a
 * null result.
 */
package textinput

import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodResult

class EditState(
    @JvmField val text: String, @JvmField val selectionStart: Int, @JvmField val selectionEnd: Int,
    @JvmField val composingStart: Int, @JvmField val composingEnd: Int
)

class InputConfiguration(@JvmField val autofill: Autofill?) {
    class Autofill(@JvmField val editState: EditState?)
}

// Navigation messages are ignored, but answered so the Dart future completes.
class NavigationResponseHandler : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) = result.success(null)
}
