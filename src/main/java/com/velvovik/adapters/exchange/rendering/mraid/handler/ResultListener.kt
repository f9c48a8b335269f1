package com.velvovik.adapters.exchange.rendering.mraid.handler

interface ResultListener : a_2 {
    fun handleExpandPropertiesResult(string: String)
    fun onExpandPropertiesFailed(exception: Exception)
    override fun a(value: String) = handleExpandPropertiesResult(value)
    override fun a(error: Exception) = onExpandPropertiesFailed(error)
}
