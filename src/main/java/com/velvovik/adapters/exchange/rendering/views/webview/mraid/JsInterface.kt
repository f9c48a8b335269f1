/*
 * Measures MRAID ad geometry once views are laid out. MraidJsInterface.update builds a
 * MetricsRequest for the ad view and its default-position view, bound to a main-looper Handler,
 * and queues it in MetricsWaiter, which starts only the head of the queue. The request counts each
 * view as laid out and, at zero, posts the DispatchTask 24 it was given. ScreenMetrics keeps px
 * rects with dp copies, and JsBridge sends script text to the web view.
 */
package com.velvovik.adapters.exchange.rendering.views.webview.mraid

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.dispatch2.DispatchTask
import java.util.LinkedList

// Px rects of the screen, the root view, the ad and its default position, each with a dp copy;
// the max size is the root's dp size at 0,0.
class ScreenMetrics(private val density: Float) {
    @JvmField val screenRect = Rect()
    @JvmField val screenRectDp = Rect()
    @JvmField val rootViewRect = Rect()
    @JvmField val rootViewRectDp = Rect()
    @JvmField val currentAdRect = Rect()
    @JvmField val currentAdRectDp = Rect()
    @JvmField val defaultAdRect = Rect()
    @JvmField val defaultAdRectDp = Rect()
    @JvmField var maxSizeRect: Rect? = null

    /**
     * Each edge is rounded on its own, so the dp size can differ by one from the rounded px size:
     * at density 2.625, left 100 and right 1080 give 38 and 411, a width of 373.
     */
    fun convertToDp(px: Rect, dp: Rect) = dp.set(toDp(px.left), toDp(px.top), toDp(px.right), toDp(px.bottom))
    private fun toDp(px: Int) = Math.round(px / density)
}

class JsBridge(private val web: WebView) {
    fun evaluateJs(js: String) = web.evaluateJavascript(js, null)
    /**
     * A null state is written as the text null inside the quotes.
     */
    fun notifyStateChange(state: String?) = evaluateJs("mraid.onStateChange('$state');")
}

// A metrics request: waits until each view is laid out, then posts done.
class MetricsRequest(@JvmField val views: Array<View>, @JvmField val handler: Handler, private val done: Runnable) {
    /**
     * Set to views.size only in MetricsWaiter.enqueue, before start runs.
     */
    @JvmField var pendingCount = 0
    /**
     * A view with zero width and height is counted later from a message posted to it, without its
     * size being checked again; with a 320x50 ad view and an empty default view, the count goes
     * from 2 to 1 at once, then to 0 from the posted step.
     */
    @JvmField val start = Runnable { for (v in views) if (v.width > 0 || v.height > 0) step() else v.post(::step) }
    private fun step() { if (--pendingCount == 0) handler.post(done) }
}

// Runs metrics requests one at a time; the finished one leaves the queue in DispatchTask 24.
class MetricsWaiter {
    @JvmField val queue = LinkedList<MetricsRequest>()
    /**
     * Only a request that is the sole entry is started here; one added behind another is only
     * stored.
     */
    fun enqueue(request: MetricsRequest) {
        queue.add(request)
        if (queue.size == 1) { request.pendingCount = request.views.size; request.handler.post(request.start) }
    }
}

// The MRAID JS interface of an ad view; the default-position view is measured alongside it.
class MraidJsInterface(@JvmField val adView: View, @JvmField val defaultPositionView: View, web: WebView) {
    @JvmField var context: Context? = adView.context
    @JvmField val bridge = JsBridge(web)
    @JvmField val screenMetrics = ScreenMetrics(adView.resources.displayMetrics.density)
    @JvmField val metricsWaiter = MetricsWaiter()

    fun rootContentView(): View? = adView.rootView.findViewById(android.R.id.content)

    // Measures the views once laid out, tells the ad, then runs then.
    fun update(then: Runnable?) = metricsWaiter.enqueue(MetricsRequest(arrayOf(adView, defaultPositionView), Handler(Looper.getMainLooper()), DispatchTask(24, this, then)))
}
