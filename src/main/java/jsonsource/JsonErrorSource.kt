/*
 * Wraps a single JSONObject in a field that Java code can read directly.
 */
package jsonsource

import org.json.JSONObject

class JsonErrorSource(@JvmField val json: JSONObject)
