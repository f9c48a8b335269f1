/*
 * Returns a list's first element, or null when the list is null or empty.
 */
package collections

object ListUtils {
    @JvmStatic fun <T> elementOrNull(list: List<T>?): T? = list?.firstOrNull()
}
