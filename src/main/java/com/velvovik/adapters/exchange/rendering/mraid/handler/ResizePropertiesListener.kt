package com.velvovik.adapters.exchange.rendering.mraid.handler

interface ResizePropertiesListener : a_2 {
    fun onPropertiesReceived(s: String)
    fun onFailure(e: Exception)
    override fun a(value: String) = onPropertiesReceived(value)
    override fun a(error: Exception) = onFailure(error)
}
