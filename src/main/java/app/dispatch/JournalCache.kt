/*
 * Holds a mutable journal write-error flag and adds a reflective bridge to TypeReference's private
 * asString(Boolean).
 */
package app.dispatch

import kotlin.jvm.internal.TypeReference

// Set by the journal writer's IOException hook (DispatchLambda kind 0); the journal is then rebuilt.
class JournalCache {
    /**
     * Starts false, and nothing in this class resets it.
     */
    var hasWriteErrors = false
}

// TypeReference keeps asString(Boolean) private; kind 26 renders nested type arguments with it.
fun TypeReference.asString(convertPrimitiveToWrapper: Boolean): String =
    TypeReference::class.java.getDeclaredMethod("asString", java.lang.Boolean.TYPE)
        .apply { isAccessible = true }.invoke(this, convertPrimitiveToWrapper) as String
