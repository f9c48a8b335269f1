/*
 * Passes a string map to a handler's sink, doing nothing when either the handler or the map is
 * null.
 */
package app.dispatch2

class MapHandler(private val sink: (Map<String, String>) -> Unit) {
    companion object {
        @JvmStatic fun handleMap(h: MapHandler?, map: Map<String, String>?) { if (map != null) h?.sink?.invoke(map) }
    }
}
