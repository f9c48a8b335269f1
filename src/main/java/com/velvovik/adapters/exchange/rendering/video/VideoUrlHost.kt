/*
 * Holds one mutable flag, false by default, marking that a URL is being handled.
 */
package com.velvovik.adapters.exchange.rendering.video

class VideoUrlHost(@JvmField var handlingUrl: Boolean = false)
