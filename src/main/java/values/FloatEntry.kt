/*
 * Wraps one float value so it can be passed around as an object.
 */
package values

data class FloatEntry(val value: Float)
