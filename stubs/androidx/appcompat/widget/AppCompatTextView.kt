// Stand-in for AndroidX AppCompat's AppCompatTextView.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A plain TextView, without AppCompat's tinting and compat text features.
 */
open class AppCompatTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
