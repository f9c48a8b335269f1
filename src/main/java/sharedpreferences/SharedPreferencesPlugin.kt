/*
 * Stores values in a private preferences file and registers itself on the message channels when
 * constructed, so it answers as soon as it exists. Every write commits synchronously and returns
 * whether the commit succeeded. Reads keep only the keys that match the prefix and, when an allow
 * list is given, appear in it.
 */
package sharedpreferences

import android.content.Context
import channels.BinaryMessenger
import org.json.JSONArray
import plugin.channels.PigeonChannelSetup

/**
 * Lists written by setDeprecatedStringList begin with this marker, then "!", then the JSON array
 * text.
 */
private const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
/**
 * getAll converts any string that starts with this marker back to a Double, and leaves other
 * strings unchanged.
 */
private const val DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"

// shared_preferences_android's plugin over the "FlutterSharedPreferences" file. Doubles and lists are stored as
// strings behind the Dart side's prefixes; getAll turns the doubles back into numbers, the Dart side decodes the lists.
class SharedPreferencesPlugin(messenger: BinaryMessenger, context: Context) : SharedPreferencesApi {
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    init {
        PigeonChannelSetup.setupSharedPreferencesChannels(messenger, this)
    }

    override fun remove(key: String) = prefs.edit().remove(key).commit()
    override fun setBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()
    override fun setString(key: String, value: String) = prefs.edit().putString(key, value).commit()
    override fun setInt(key: String, value: Long) = prefs.edit().putLong(key, value).commit()
    /**
     * For example, 1.5 is stored as the marker followed by "1.5".
     */
    override fun setDouble(key: String, value: Double) = setString(key, DOUBLE_PREFIX + value)
    override fun setEncodedStringList(key: String, value: String) = setString(key, value)
    override fun setDeprecatedStringList(key: String, value: List<String>) = setString(key, "$LIST_PREFIX!${JSONArray(value)}")

    override fun clear(prefix: String, allowList: List<String>?) =
        prefs.edit().apply { getAll(prefix, allowList).keys.forEach { remove(it) } }.commit()

    override fun getAll(prefix: String, allowList: List<String>?) =
        prefs.all.filterKeys { it.startsWith(prefix) && (allowList == null || it in allowList) }
            .mapValues { (_, v) -> if (v is String && v.startsWith(DOUBLE_PREFIX)) v.removePrefix(DOUBLE_PREFIX).toDouble() else v }
}
