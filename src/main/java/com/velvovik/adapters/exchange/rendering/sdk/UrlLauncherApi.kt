/*
 * Lists the url_launcher host calls: checking and launching URLs with headers, opening them in an
 * in-app view with options, probing custom-tab support, and closing the web view.
 */
package com.velvovik.adapters.exchange.rendering.sdk

import urllauncher.BrowserOptions
import urllauncher.WebViewOptions

// The url_launcher Pigeon api; the host app's plugin implements it.
interface UrlLauncherApi {
    fun canLaunchUrl(url: String): Boolean
    fun launchUrl(url: String, headers: Map<String, String>, requireNonBrowser: Boolean): Boolean
    fun openUrlInApp(url: String, allowCustomTab: Boolean, webViewOptions: WebViewOptions, browserOptions: BrowserOptions): Boolean
    fun supportsCustomTabs(): Boolean
    fun closeWebView()
}
