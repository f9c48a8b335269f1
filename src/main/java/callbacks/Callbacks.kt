/*
 * Small callback types: a marker interface, a closable handle with a do-nothing NONE instance, and
 * a resize reply.
 */
package callbacks

import channels.MethodResult

interface ApiCallback

fun interface Disposable {
    fun close()

    companion object {
        @JvmField val NONE = Disposable {}
    }
}

// Delivers the deferred reply of a platform-view resize.
class ResizeCallback(private val result: MethodResult) {
    /**
     * Sends both sides as doubles, for example 320 and 50 become 320.0 and 50.0.
     */
    fun onResized(width: Int, height: Int) =
        result.success(hashMapOf("width" to width.toDouble(), "height" to height.toDouble()))
}
