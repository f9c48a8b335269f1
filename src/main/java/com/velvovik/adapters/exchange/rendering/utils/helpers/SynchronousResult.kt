package com.velvovik.adapters.exchange.rendering.utils.helpers

// A result ready without starting an activity.
class SynchronousResult(@JvmField val value: Any?)
