/*
 * Routes generic JS callbacks to resize callbacks: a value goes to onPropertiesReceived and an
 * exception to onFailure.
 */
package com.velvovik.adapters.exchange.rendering.mraid.handler

interface ResizePropertiesListener : JsResultListener {
    fun onPropertiesReceived(s: String)
    fun onFailure(e: Exception)
    override fun onJsResult(value: String) = onPropertiesReceived(value)
    override fun onJsError(error: Exception) = onFailure(error)
}
