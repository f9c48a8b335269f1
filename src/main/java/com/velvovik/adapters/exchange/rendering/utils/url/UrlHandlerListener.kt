/*
 * Listener with one callback for a handled URL and one for a URL that failed.
 */
package com.velvovik.adapters.exchange.rendering.utils.url

interface UrlHandlerListener {
    fun onUrlHandled()

    // Called with the URL that failed to be handled.
    fun handleExpandPropertiesResult(string: String)
}
