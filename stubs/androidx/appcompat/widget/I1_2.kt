// Stand-in for AppCompat's internal view class I1_2 (the integration view shown when ads are blocked).
package androidx.appcompat.widget

import android.content.Context
import android.widget.FrameLayout

class I1_2(context: Context, @JvmField val owner: Any) : FrameLayout(context)
