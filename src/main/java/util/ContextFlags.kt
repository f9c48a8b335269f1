/*
 * enable ORs the new bits into the stored ad_types int, so bits only accumulate: 1 and then 4
 * store 5. apply saves the change asynchronously.
 */
package util

import android.content.Context
import android.content.SharedPreferences

// The ad-type bits in use, kept per app.
object ContextFlags {
    fun from(context: Context): SharedPreferences =
        context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)

    fun enable(prefs: SharedPreferences, flags: Int) =
        prefs.edit().putInt("ad_types", prefs.getInt("ad_types", 0) or flags).apply()
}
