/*
 * Routes generic JS callbacks to expand-property callbacks, so implementers supply only
 * handleExpandPropertiesResult and onExpandPropertiesFailed.
 */
package com.velvovik.adapters.exchange.rendering.mraid.handler

interface ResultListener : JsResultListener {
    fun handleExpandPropertiesResult(string: String)
    fun onExpandPropertiesFailed(exception: Exception)
    override fun onJsResult(value: String) = handleExpandPropertiesResult(value)
    override fun onJsError(error: Exception) = onExpandPropertiesFailed(error)
}
