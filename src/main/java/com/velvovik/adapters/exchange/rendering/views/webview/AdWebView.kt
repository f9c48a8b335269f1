/*
 * A WebView subclass that creates one MraidInterface per view and always returns that same
 * instance.
 */
package com.velvovik.adapters.exchange.rendering.views.webview

import android.content.Context
import android.webkit.WebView

open class AdWebView(context: Context) : WebView(context) {
    private val mraidInterface = MraidInterface()

    fun getMRAIDInterface() = mraidInterface
}
