// Stand-in for the Mintegral SDK's Campaign and native handler.
package com.mbridge.msdk.out

import android.os.Handler
import android.os.Looper
import android.view.View

class Campaign(@JvmField val appName: String?)

interface NativeAdListener {
    fun onAdLoaded(campaigns: List<Campaign>, template: Int)
    fun onAdLoadError(message: String)
}

// A load fills for a numeric unit id with one campaign named after it.
class MBNativeHandler(private val unitId: String) {
    @JvmField var listener: NativeAdListener? = null
    @JvmField val registered = HashMap<View, Campaign>()

    fun load() = Handler(Looper.getMainLooper()).post {
        if (unitId.isNotEmpty() && unitId.all(Char::isDigit)) listener?.onAdLoaded(listOf(Campaign("App $unitId")), 2)
        else listener?.onAdLoadError("Invalid unit id")
    }

    /**
     * Only stores the pairing in this stub, with no click or impression tracking as the Mintegral
     * SDK sets up.
     */
    fun registerView(view: View, campaign: Campaign) { registered[view] = campaign }
}
