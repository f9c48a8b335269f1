/*
 * A single-method interface, usable as a lambda, that creates a value that may be null.
 */
package factories

fun interface ValueFactory { fun create(): Any? }
