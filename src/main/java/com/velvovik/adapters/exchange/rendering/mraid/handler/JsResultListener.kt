/*
 * Callbacks that split a script evaluation's outcome into a value path and an error path.
 */
package com.velvovik.adapters.exchange.rendering.mraid.handler

// The result of a web-view JS evaluation, or why it failed.
interface JsResultListener {
    fun onJsResult(value: String)
    fun onJsError(error: Exception)
}
