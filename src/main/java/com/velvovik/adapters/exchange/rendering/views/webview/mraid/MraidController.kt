/*
 * Sends MRAID events into the web view's script: errors with the message JSON-quoted, and resizes
 * as a size change followed by a state change.
 */
package com.velvovik.adapters.exchange.rendering.views.webview.mraid

import android.graphics.Rect
import android.webkit.WebView
import org.json.JSONObject

// Rects in px, in the coordinates of the ad view's parent.
class LayoutState(@JvmField val defaultPosition: Rect, @JvmField val maxSize: Rect)

class MraidController(@JvmField val webView: WebView, @JvmField var layoutState: LayoutState) {
    fun fireError(message: String, action: String) =
        webView.evaluateJavascript("mraid.fireErrorEvent(${JSONObject.quote(message)}, '$action');", null)

    /**
     * onResized(320, 50) runs mraid.onSizeChange(320, 50); then mraid.onStateChange('resized'); in
     * one call, so the page sees the new size first.
     */
    fun onResized(widthDp: Int, heightDp: Int) =
        webView.evaluateJavascript("mraid.onSizeChange($widthDp, $heightDp);mraid.onStateChange('resized');", null)
}
