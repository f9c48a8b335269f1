// Stand-in for the Flutter engine's platform-views channel handler; views live in the p_2 controller.
package io.flutter.plugin.platform

import callbacks.ResizeCallback
import platformviews.ViewCreationRequest
import platformviews.ViewResizeRequest
import platformviews.ViewTouchEvent

class o_2(@JvmField var a: Any?) {
    private fun views() = (a as p_2).views

    private fun view(id: Int) = views()[id] ?: throw IllegalStateException("Trying to use an unknown platform view with id: $id")

    // -2 tells the caller the view fell back to hybrid mode.
    fun c(request: ViewCreationRequest): Long {
        p_2.a(a as p_2, request)
        views()[request.id] = request
        return if (request.displayMode == 2) -2L else request.id.toLong()
    }

    fun f(top: Double, left: Double, id: Int) {
        view(id)
    }

    fun h(request: ViewResizeRequest, callback: ResizeCallback) {
        view(request.id)
        callback.onResized(request.width.toInt(), request.height.toInt())
    }

    fun b(id: Int) {
        view(id)
    }

    fun g(touch: ViewTouchEvent) {
        view(touch.id)
    }

    fun i(id: Int, direction: Int) {
        views()[id] = view(id).copy(direction = direction)
    }

    fun d(id: Int) {
        views().remove(id)
    }
}
