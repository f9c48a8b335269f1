package com.velvovik.adapters.exchange.rendering.mraid.methods

// scribe is ObjectNode(_, InputMethodManager, View), or null while no handler is set.
class ScribeHost(@JvmField var scribe: Any? = null)
