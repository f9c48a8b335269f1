/*
 * Performs an MRAID resize on the controller's web view. It converts the requested size and
 * offsets from dp to pixels and positions the frame relative to the default position. Unless
 * offscreen is allowed, it checks the frame against the max size. It then applies the size and
 * position and reports the new size to the MRAID controller.
 */
package com.velvovik.adapters.exchange.rendering.mraid.methods

import android.graphics.Rect
import android.view.ViewGroup
import resize.ResizeController

// MRAID resize(): sizes and offsets in dp; the frame is placed from the captured default position.
class ResizeTask(
    private val target: ResizeController, private val width: Int, private val height: Int,
    private val offsetX: Int, private val offsetY: Int, private val allowOffscreen: Boolean
) : Runnable {
    override fun run() {
        val web = target.webView
        // layoutState must be set before this runs; a null state throws here.
        val state = target.layoutState!!
        // A side under 50 dp is rejected with an error and the view is left unchanged.
        if (width < 50 || height < 50) return target.mraidController.fireError("Resize must be at least 50x50", "resize")
        val d = web.resources.displayMetrics.density
        // For example, 320x50 dp at density 2 gives a 640x100 px rect.
        val r = Rect(0, 0, (width * d).toInt(), (height * d).toInt())
        r.offset(state.defaultPosition.left + (offsetX * d).toInt(), state.defaultPosition.top + (offsetY * d).toInt())
        val m = state.maxSize
        if (!allowOffscreen) {
            if (r.width() > m.width() || r.height() > m.height())
                return target.mraidController.fireError("Resize does not fit the max size", "resize")
            // Shifts the rect back inside the max bounds. For example, with max right 1080 and
            // rect right 1200 it moves left by 120, and a rect starting left of m.left moves
            // right. The fit check came first, so one shift per axis is enough.
            r.offset(maxOf(m.left - r.left, minOf(m.right - r.right, 0)), maxOf(m.top - r.top, minOf(m.bottom - r.bottom, 0)))
        }
        // A missing layoutParams is replaced so that width and height can be set.
        web.layoutParams = (web.layoutParams ?: ViewGroup.LayoutParams(0, 0)).apply { this.width = r.width(); this.height = r.height() }
        web.x = r.left.toFloat()
        web.y = r.top.toFloat()
        web.requestLayout()
        // Reports the requested dp size, not the pixel size.
        target.mraidController.onResized(width, height)
    }
}
