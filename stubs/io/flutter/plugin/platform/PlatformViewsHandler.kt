// Stand-in for the Flutter engine's platform-views channel handler; views live in the PlatformViewsController.
package io.flutter.plugin.platform

import callbacks.ResizeCallback
import platformviews.ViewCreationRequest
import platformviews.ViewResizeRequest
import platformviews.ViewTouchEvent

class PlatformViewsHandler(@JvmField var controller: Any?) {
    private fun views() = (controller as PlatformViewsController).views

    private fun view(id: Int) = views()[id] ?: throw IllegalStateException("Trying to use an unknown platform view with id: $id")

    // -2 tells the caller the view fell back to hybrid mode.
    fun createForTextureLayer(request: ViewCreationRequest): Long {
        PlatformViewsController.ensureValidRequest(controller as PlatformViewsController, request)
        views()[request.id] = request
        return if (request.displayMode == 2) -2L else request.id.toLong()
    }

    /**
     * Only checks that the view exists and moves nothing; clearFocus and onTouch below likewise
     * only look the view up.
     */
    fun offset(top: Double, left: Double, id: Int) {
        view(id)
    }

    fun resize(request: ViewResizeRequest, callback: ResizeCallback) {
        view(request.id)
        callback.onResized(request.width.toInt(), request.height.toInt())
    }

    fun clearFocus(id: Int) {
        view(id)
    }

    fun onTouch(touch: ViewTouchEvent) {
        view(touch.id)
    }

    fun setDirection(id: Int, direction: Int) {
        views()[id] = view(id).copy(direction = direction)
    }

    fun dispose(id: Int) {
        views().remove(id)
    }
}
