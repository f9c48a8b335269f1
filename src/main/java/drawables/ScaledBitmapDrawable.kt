/*
 * Draws a bitmap stretched to the drawable's bounds, caching the scaled copy and rebuilding it
 * only when needsUpdate is set or no cache exists yet.
 */
package drawables

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import widgets.WidgetBinder

class ScaledBitmapDrawable(var bitmap: Bitmap) : Drawable(), WidgetBinder {
    var renderCache: Bitmap? = null
    var needsUpdate = false

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        // A change to the bounds or the bitmap alone does not rebuild the cache; needsUpdate must
        // be set.
        if (needsUpdate || renderCache == null) {
            // For example, a 100x50 bitmap in 200x200 bounds is stretched to 200x200 with
            // filtering, not letterboxed.
            renderCache = Bitmap.createScaledBitmap(bitmap, b.width(), b.height(), true)
            needsUpdate = false
        }
        canvas.drawBitmap(renderCache!!, b.left.toFloat(), b.top.toFloat(), null)
    }

    /**
     * Alpha and color filter are ignored, and drawBitmap gets a null Paint.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Drawable API") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
