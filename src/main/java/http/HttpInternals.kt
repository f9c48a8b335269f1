/*
 * Shares one empty byte array, so callers need not allocate new ones.
 */
package http

object HttpInternals {
    @JvmField val EMPTY_BYTES = ByteArray(0)
}
