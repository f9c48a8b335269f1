/*
 * Declares value types for a timestamp with its time zone, a color int and a URL string.
 */
package types

import java.util.TimeZone

data class DateTime(val timestampMillis: Long, val timezone: TimeZone)
data class Color(val value: Int)
data class Url(val value: String)
