// Stand-in for AndroidX AppCompat's small static helper class a_2 (dp conversion, JSON summary, empty shadow check).
package androidx.appcompat.app

import android.util.DisplayMetrics
import android.util.TypedValue
import org.json.JSONObject

object a_2 {
    @JvmStatic fun N(dp: Int, metrics: DisplayMetrics): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics))

    @JvmStatic fun H0(json: JSONObject): String? {
        val text = json.toString()
        return if (text.length > 100) text.take(100) + "…" else text
    }

    // True when the spec is constantly empty: no shadow and hasShadow a constant false.
    @JvmStatic fun m0(spec: div.ShadowSpec): Boolean =
        spec.shadow == null && (spec.hasShadow as? expression.Expression.Constant<*>)?.value == false
}
