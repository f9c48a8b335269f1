// Stand-in for the Flutter engine's TextInputPlugin (i_2) and ListenableEditingState (e_2).
package io.flutter.plugin.editing

import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import support.InputTarget
import textinput.EditState
import textinput.InputConfiguration

class e_2(@JvmField var state: EditState?, view: View) {
    @JvmField val listeners = ArrayList<i_2>()
    fun a(listener: i_2) { listeners.add(listener) }
    fun e(listener: i_2) { listeners.remove(listener) }
    fun f(state: EditState) { this.state = state }
}

class i_2(@JvmField var a: View, @JvmField var b: InputMethodManager) {
    @JvmField var e = InputTarget(1, 0)
    @JvmField var f: InputConfiguration? = null
    @JvmField var h = e_2(null, a)
    @JvmField var i = false
    @JvmField var l: Rect? = null
    @JvmField var n: EditState? = null
    @JvmField var o = false

    fun d() {}
    fun e(config: InputConfiguration) { f = config }
}
