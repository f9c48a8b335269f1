/*
 * Plain value carriers for platform views: a creation request with position, size, direction,
 * display mode and creation params, a resize request, and a touch event's timing, pointer and
 * state fields.
 */
package platformviews

import java.nio.ByteBuffer

// displayMode: 1 texture, 2 texture with hybrid fallback, 3 hybrid only.
data class ViewCreationRequest(
    val id: Int, val viewType: String, val top: Double, val left: Double, val width: Double, val height: Double,
    val direction: Int, val displayMode: Int, val params: ByteBuffer?
)

/**
 * The argument order is width, then height, then the view id.
 */
class ViewResizeRequest(@JvmField val width: Double, @JvmField val height: Double, @JvmField val id: Int)

class ViewTouchEvent(
    @JvmField val id: Int, @JvmField val downTime: Number, @JvmField val eventTime: Number, @JvmField val action: Int,
    @JvmField val pointerCount: Int, @JvmField val properties: Any?, @JvmField val coords: Any?, @JvmField val metaState: Int,
    @JvmField val buttonState: Int, @JvmField val xPrecision: Float, @JvmField val yPrecision: Float, @JvmField val deviceId: Int,
    @JvmField val edgeFlags: Int, @JvmField val source: Int, @JvmField val flags: Int, @JvmField val eventId: Long
)
