/*
 * Declares an empty class with no state or behaviour.
 */
package com.velvovik.adapters.exchange.rendering.sdk.calendar

class CalendarEntry
