package com.velvovik.adapters.exchange.rendering.views.webview.mraid

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.dispatch2.DispatchTask
import java.util.LinkedList

// Px rects b (screen), d (root), f (ad), h (default) and their dp copies c, e, g, i; j = max size at 0,0.
class ScreenMetrics(private val density: Float) {
    @JvmField val b = Rect()
    @JvmField val c = Rect()
    @JvmField val d = Rect()
    @JvmField val e = Rect()
    @JvmField val f = Rect()
    @JvmField val g = Rect()
    @JvmField val h = Rect()
    @JvmField val i = Rect()
    @JvmField var j: Rect? = null

    fun a(px: Rect, dp: Rect) = dp.set(r(px.left), r(px.top), r(px.right), r(px.bottom))
    private fun r(v: Int) = Math.round(v / density)
}

class JsBridge(private val web: WebView) {
    fun a(js: String) = web.evaluateJavascript(js, null)
    fun f(state: String?) = a("mraid.onStateChange('$state');")
}

// A metrics request: waits until each view is laid out, then posts done.
class i_2(@JvmField val a: Array<View>, @JvmField val b: Handler, private val done: Runnable) {
    @JvmField var e = 0
    @JvmField val f = Runnable { for (v in a) if (v.width > 0 || v.height > 0) step() else v.post(::step) }
    private fun step() { if (--e == 0) b.post(done) }
}

// Runs metrics requests one at a time; the finished one leaves the queue in DispatchTask 24.
class MetricsWaiter {
    @JvmField val c = LinkedList<i_2>()
    fun a(r: i_2) {
        c.add(r)
        if (c.size == 1) { r.e = r.a.size; r.b.post(r.f) }
    }
}

// MRAID JS interface: c = ad view, h = default-position view, b = its context.
class c_2(@JvmField val c: View, @JvmField val h: View, web: WebView) {
    @JvmField var b: Context? = c.context
    @JvmField val d = JsBridge(web)
    @JvmField val i = ScreenMetrics(c.resources.displayMetrics.density)
    @JvmField val j = MetricsWaiter()

    fun f(): View? = c.rootView.findViewById(android.R.id.content)

    // Measures the views once laid out, tells the ad, then runs then.
    fun update(then: Runnable?) = j.a(i_2(arrayOf(c, h), Handler(Looper.getMainLooper()), DispatchTask(24, this, then)))
}
