// Stand-in for AndroidX AppCompat's text view (AppCompatTextView).
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class g0_2(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
