package com.velvovik.adapters.exchange.rendering.utils.helpers

// A result ready without starting an activity.
class c_2(@JvmField val value: Any?)
