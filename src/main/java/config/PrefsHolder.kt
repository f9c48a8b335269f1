/*
 * Loads a ConfigData by request id from saved preferences or bundled resources, and saves raw JSON
 * for later reads.
 */
package config

import android.content.Context
import com.velvovik.internal.ConfigData
import org.json.JSONObject

// Saved remote configs live in SharedPreferences; bundled ones are classpath resources "/<id>.json".
object PrefsHolder {
    @JvmStatic
    fun readSaved(context: Context, requestId: String) = parse(prefs(context).getString(requestId, null))

    @JvmStatic
    fun readBundled(context: Context, requestId: String) =
        parse(PrefsHolder::class.java.getResourceAsStream("/$requestId.json")?.reader()?.use { it.readText() })

    /**
     * apply writes asynchronously, and the saved string is not parsed here.
     */
    @JvmStatic
    fun save(context: Context, requestId: String, json: String) = prefs(context).edit().putString(requestId, json).apply()

    private fun prefs(context: Context) = context.getSharedPreferences("cas_config", Context.MODE_PRIVATE)

    /**
     * Missing text and any parse failure both yield null, so callers cannot tell the two apart.
     */
    private fun parse(json: String?) = json?.let { runCatching { ConfigData(JSONObject(it)) }.getOrNull() }
}
