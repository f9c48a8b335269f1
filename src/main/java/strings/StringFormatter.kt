/*
 * Joins values with no separator, so a null part appears as "null".
 */
package strings

object StringFormatter {
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")
}
