/*
 * Tests whether a string contains a character by searching for its index.
 */
package text

object TextChecks {
    @JvmStatic
    fun hasChar(s: String, c: Char): Boolean = s.indexOf(c) >= 0
}
