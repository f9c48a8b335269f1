// Stand-in for the InMobi SDK's internal com.inmobi.media classes that consent/DispatchTask forwards to.
package com.inmobi.media

import android.app.ApplicationExitInfo
import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import org.json.JSONObject

// The last forwarded call's arguments.
@JvmField var last: List<Any?>? = null

fun rec(vararg v: Any?) { last = v.toList() }

class Xb
class m8
class R1_2
class b8
class e8
class Sa
class P1_2
class N5_2
class U9
class k_2
class V1_2
class N4_2
class Rc
class A7 { companion object { @JvmStatic fun a(t: Any?, x: A7) = rec(t, x) } }
class E0_2 {
    companion object {
        @JvmStatic fun a(c: Context, x: E0_2) = rec(c, x)
        @JvmStatic fun a(x: E0_2, j: JSONObject) = rec(x, j)
        @JvmStatic fun a(x: E0_2, y: Xb) = rec(x, y)
    }
}
class H5_2 { companion object { @JvmStatic fun a(x: H5_2, y: m8) = rec(x, y) } }
class M5_2 { companion object { @JvmStatic fun a(x: M5_2, y: R1_2) = rec(x, y) } }
class N8 { companion object { @JvmStatic fun a(x: b8, y: e8) = rec(x, y) } }
class O0_2 { companion object { @JvmStatic fun a(x: O0_2, i: ApplicationExitInfo) = rec(x, i) } }
class Pa { companion object { @JvmStatic fun a(x: Pa, y: Sa) = rec(x, y) } }
class Q6 { companion object { @JvmStatic fun a(x: P1_2, y: Q6) = rec(x, y) } }
class R5_2 { companion object { @JvmStatic fun a(m: LinkedHashMap<*, *>, y: N5_2) = rec(m, y) } }
class V0_2 { companion object { @JvmStatic fun a(c: Context, x: V0_2) = rec(c, x) } }
class V9 { companion object { @JvmStatic fun a(e: Any?, y: U9) = rec(e, y) } }
class f1_2 { companion object { @JvmStatic fun b(x: k_2, s: String) = rec(x, s) } }
class h2_2 { companion object { @JvmStatic fun a(x: V1_2, y: N4_2) = rec(x, y) } }
class k2_2 { companion object { @JvmStatic fun a(x: k2_2, p: ViewGroup) = rec(x, p) } }
class l7 { companion object { @JvmStatic fun a(x: l7, y: Rc) = rec(x, y) } }
class m6_2 { companion object { @JvmStatic fun a(x: m6_2, c: Context) = rec(x, c) } }
class nc { companion object { @JvmStatic fun a(x: nc, y: Any?) = rec(x, y) } }
class q1_2 { companion object { @JvmStatic fun a(x: q1_2, l: RelativeLayout) = rec(x, l) } }
class rc { companion object { @JvmStatic fun a(x: rc, i: com.inmobi.ads.AdMetaInfo) = rec(x, i) } }
