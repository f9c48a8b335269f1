// Stand-in for the AppLovin SDK's internal error-log helper I1_2.
package com.applovin.impl

import android.util.Log

object I1_2 {
    @JvmStatic fun w(e: Exception, sb: StringBuilder, tag: String) {
        Log.e(tag, sb.append(Log.getStackTraceString(e)).toString())
    }
}
