/*
 * Opens the app's default preferences file, named from the package name plus "_preferences",
 * through the service locator's context.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import com.velvovik.internal.services.Services

object PrefsHolder {
    // The app's default preferences, where IAB TCF / US Privacy platforms store their strings.
    fun defaultPreferences(): SharedPreferences =
        Services.contextService.context.let { it.getSharedPreferences(it.packageName + "_preferences", Context.MODE_PRIVATE) }
}
