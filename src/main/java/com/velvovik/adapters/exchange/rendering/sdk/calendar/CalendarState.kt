package com.velvovik.adapters.exchange.rendering.sdk.calendar

// The "last page" house ad's content.
class CalendarState(@JvmField val headline: String)
