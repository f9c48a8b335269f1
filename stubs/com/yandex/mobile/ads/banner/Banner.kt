// Stand-in for the Yandex Mobile Ads SDK's banner view, sizes and listener.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.onMain
import org.json.JSONObject

data class BannerAdSize(val width: Int, val height: Int, val isInline: Boolean) {
    companion object {
        @JvmStatic fun inlineSize(context: Context, width: Int, height: Int) = BannerAdSize(width, height, true)
        @JvmStatic fun fixedSize(context: Context, width: Int, height: Int) = BannerAdSize(width, height, false)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onImpression(data: ImpressionData?)
    fun onLeftApplication()
    fun onReturnedToApplication()
}

class BannerAdView(context: Context) : FrameLayout(context) {
    @JvmField var adUnitId: String? = null
    @JvmField var adSize: BannerAdSize? = null
    @JvmField var request: AdRequest? = null
    private var listener: BannerAdEventListener? = null
    private var loaded = false

    fun setAdUnitId(id: String) { adUnitId = id }
    fun setAdSize(size: BannerAdSize) { adSize = size }
    fun setBannerAdEventListener(l: BannerAdEventListener?) { listener = l }

    /**
     * No network request is made: a set unit id and a positive size fill on the next main-loop
     * turn, and the one impression fires once the view is attached, only if a listener was set.
     */
    fun loadAd(request: AdRequest) {
        this.request = request
        onMain {
            val s = adSize
            if (adUnitId.isNullOrBlank() || s == null || s.width <= 0 || s.height <= 0)
                listener?.onAdFailedToLoad(AdRequestError(2, "Invalid request: ad unit id or size"))
            else listener?.let {
                loaded = true
                it.onAdLoaded()
                if (isAttachedToWindow) impression()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) impression()
    }

    private fun impression() {
        loaded = false
        listener?.onImpression(ImpressionData(JSONObject().put("adUnitId", adUnitId).toString()))
    }

    fun destroy() { listener = null }
}
