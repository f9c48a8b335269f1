/*
 * Single-method callback receiving one int, usable from Kotlin as a lambda.
 */
package callback

fun interface IntCallback { fun onValue(value: Int) }
