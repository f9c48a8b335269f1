/*
 * Looks up a string by key and optional locale, returning a nullable result.
 */
package localization

interface LocalizationProvider {
    fun getStringResource(key: String, locale: String?): String?
}
