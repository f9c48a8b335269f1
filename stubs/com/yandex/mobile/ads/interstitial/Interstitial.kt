// Stand-in for the Yandex Mobile Ads SDK's interstitial loader and ad.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.onMain
import org.json.JSONObject

interface InterstitialAdLoadListener {
    fun onAdLoaded(ad: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface InterstitialAdEventListener {
    fun onAdShown()
    fun onAdImpression(data: ImpressionData?)
    fun onAdDismissed()
}

open class InterstitialAd(val adUnitId: String) {
    private var listener: InterstitialAdEventListener? = null
    fun setAdEventListener(l: InterstitialAdEventListener?) { listener = l }

    // The stand-in has no screen of its own: shown, impression and dismissal follow one another.
    fun show(activity: Activity) = onMain {
        listener?.run {
            onAdShown()
            onAdImpression(ImpressionData(JSONObject().put("adUnitId", adUnitId).toString()))
            reward(this)
            onAdDismissed()
        }
    }

    protected open fun reward(l: InterstitialAdEventListener) {}
}

open class InterstitialAdLoader(context: Context) {
    private var listener: InterstitialAdLoadListener? = null
    fun setAdLoadListener(l: InterstitialAdLoadListener?) { listener = l }
    /**
     * No request leaves the device: any non-blank unit id fills on the next main-loop turn, while
     * the SDK fetches an ad and can fail with network or no-fill errors.
     */
    fun loadAd(config: AdRequestConfiguration) = onMain {
        if (config.adUnitId.isBlank()) listener?.onAdFailedToLoad(AdRequestError(2, "Invalid ad unit id"))
        else listener?.onAdLoaded(create(config.adUnitId))
    }

    protected open fun create(id: String) = InterstitialAd(id)
}
