// Stand-in for the Flutter engine's TextInputPlugin and ListenableEditingState.
package io.flutter.plugin.editing

import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import support.InputTarget
import textinput.EditState
import textinput.InputConfiguration

class ListenableEditingState(@JvmField var state: EditState?, view: View) {
    @JvmField val listeners = ArrayList<TextInputPlugin>()
    fun addEditingStateListener(listener: TextInputPlugin) { listeners.add(listener) }
    fun removeEditingStateListener(listener: TextInputPlugin) { listeners.remove(listener) }
    fun setEditingState(state: EditState) { this.state = state }
}

class TextInputPlugin(@JvmField var view: View, @JvmField var inputMethodManager: InputMethodManager) {
    @JvmField var inputTarget = InputTarget(1, 0)
    @JvmField var configuration: InputConfiguration? = null
    @JvmField var editable = ListenableEditingState(null, view)
    @JvmField var restartInputPending = false
    @JvmField var lastClientRect: Rect? = null
    @JvmField var lastKnownEditingState: EditState? = null
    @JvmField var inputConnectionLocked = false

    /**
     * Does nothing in this stub, while Flutter's plugin tells the autofill manager the view was
     * exited.
     */
    fun notifyViewExited() {}
    fun updateAutofillConfigurationIfNeeded(config: InputConfiguration) { configuration = config }
}
