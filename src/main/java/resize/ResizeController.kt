/*
 * Pairs an MRAID controller with its ad web view for resizing and keeps the current layout state,
 * which is null until assigned.
 */
package resize

import com.velvovik.adapters.exchange.rendering.views.webview.AdWebView
import com.velvovik.adapters.exchange.rendering.views.webview.mraid.LayoutState
import com.velvovik.adapters.exchange.rendering.views.webview.mraid.MraidController

class ResizeController(@JvmField val mraidController: MraidController, @JvmField val webView: AdWebView) {
    @JvmField var layoutState: LayoutState? = null
}
