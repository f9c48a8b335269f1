// Stand-in for the Flutter engine's LocalizationPlugin: a string resource by key, in the asked locale.
package io.flutter.plugin.localization

import android.content.Context
import android.content.res.Configuration
import localization.LocalizationProvider
import java.util.Locale

class LocalizationPlugin(private val context: Context) : LocalizationProvider {
    override fun getStringResource(key: String, locale: String?): String? {
        val res = if (locale == null) context.resources else context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(locale.replace('_', '-'))) }
        ).resources
        val id = res.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else res.getString(id)
    }
}
