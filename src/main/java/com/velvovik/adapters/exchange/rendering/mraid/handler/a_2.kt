package com.velvovik.adapters.exchange.rendering.mraid.handler

// The result of a web-view JS evaluation, or why it failed.
interface a_2 {
    fun a(value: String)
    fun a(error: Exception)
}
