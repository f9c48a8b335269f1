/*
 * Holders pair the primary ad web view with an optional second view and keep untyped slots that
 * start as null.
 */
package com.velvovik.adapters.exchange.rendering.views.webview

class AdWebViewController(@JvmField val adView: AdWebView, @JvmField val secondaryView: AdWebView? = null) {
    @JvmField val sizeHolder = SizeHolder()

    class SizeHolder {
        @JvmField var b: Any? = null
    }
}

class MraidInterface {
    @JvmField var expandHandler: Any? = null
}
