/*
 * An image view whose setScale maps each ImageScale to an Android scale type and then redraws.
 */
package images

import android.content.Context
import android.widget.ImageView
import model.ImageScale
import widgets.WidgetBinder

class ScalableImageView(context: Context) : ImageView(context), WidgetBinder {
    fun setScale(scale: ImageScale) {
        scaleType = when (scale) {
            ImageScale.FIT -> ScaleType.FIT_CENTER
            // FILL crops to cover the view, STRETCH distorts to fill it exactly, and NO_SCALE
            // centres at natural size.
            ImageScale.FILL -> ScaleType.CENTER_CROP
            ImageScale.NO_SCALE -> ScaleType.CENTER
            ImageScale.STRETCH -> ScaleType.FIT_XY
        }
        invalidate()
    }
}
