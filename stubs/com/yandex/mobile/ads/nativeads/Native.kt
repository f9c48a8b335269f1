// Stand-in for the Yandex Mobile Ads SDK's native ad classes.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.location.Location
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.onMain
import org.json.JSONObject

data class NativeAdRequestConfiguration(
    val adUnitId: String, val shouldLoadImagesAutomatically: Boolean = false,
    val age: String? = null, val gender: String? = null, val location: Location? = null
) {
    class Builder(adUnitId: String) {
        private var r = NativeAdRequestConfiguration(adUnitId)
        fun setShouldLoadImagesAutomatically(v: Boolean) = apply { r = r.copy(shouldLoadImagesAutomatically = v) }
        fun setAge(v: String) = apply { r = r.copy(age = v) }
        fun setGender(v: String) = apply { r = r.copy(gender = v) }
        fun setLocation(v: Location) = apply { r = r.copy(location = v) }
        fun build() = r
    }
}

interface NativeAdLoadListener {
    fun onAdLoaded(nativeAd: NativeAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface NativeAdEventListener {
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(data: ImpressionData?)
}

class NativeAdLoader(context: Context) {
    private var listener: NativeAdLoadListener? = null
    fun setNativeAdLoadListener(l: NativeAdLoadListener?) { listener = l }
    /**
     * Any non-blank unit id fills at once with fixed assets (feedback available, no warning) and
     * no title, body or images, and no request leaves the device, unlike the SDK.
     */
    fun loadAd(config: NativeAdRequestConfiguration) = onMain {
        if (config.adUnitId.isBlank()) listener?.onAdFailedToLoad(AdRequestError(2, "Invalid ad unit id"))
        else listener?.onAdLoaded(NativeAd(NativeAdAssets(true, null), config))
    }
}

data class NativeAdAssets(val isFeedbackAvailable: Boolean, val warning: String?)

open class NativeAdView(context: Context) : FrameLayout(context) {
    @JvmField var ad: NativeAd? = null
}
class MediaView(context: Context) : FrameLayout(context)

class NativeAdViewBinder(@JvmField val nativeAdView: NativeAdView, @JvmField val views: Map<String, View?>) {
    class Builder(private val v: NativeAdView) {
        private val m = HashMap<String, View?>()
        private fun put(k: String, x: View?) = apply { m[k] = x }
        fun setIconView(x: ImageView?) = put("icon", x)
        fun setTitleView(x: TextView?) = put("title", x)
        fun setDomainView(x: TextView?) = put("domain", x)
        fun setCallToActionView(x: TextView?) = put("callToAction", x)
        fun setPriceView(x: TextView?) = put("price", x)
        fun setSponsoredView(x: TextView?) = put("sponsored", x)
        fun setAgeView(x: TextView?) = put("age", x)
        fun setMediaView(x: MediaView?) = put("media", x)
        fun setFeedbackView(x: ImageView?) = put("feedback", x)
        fun setWarningView(x: TextView?) = put("warning", x)
        fun setBodyView(x: TextView?) = put("body", x)
        fun setReviewCountView(x: TextView?) = put("reviewCount", x)
        fun build() = NativeAdViewBinder(v, m)
    }
}

class NativeAd(val adAssets: NativeAdAssets, @JvmField val request: NativeAdRequestConfiguration? = null) {
    @JvmField var binder: NativeAdViewBinder? = null
    private var listener: NativeAdEventListener? = null
    fun setNativeAdEventListener(l: NativeAdEventListener?) { listener = l }

    /**
     * Only records the binder and fires one impression when the view is attached: the bound views
     * are not filled with assets and nothing is checked, whereas the SDK fills them and can throw
     * NativeAdException.
     */
    fun bindNativeAd(binder: NativeAdViewBinder) {
        this.binder = binder
        val v = binder.nativeAdView
        v.ad = this
        if (v.isAttachedToWindow) impression()
        else v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                view.removeOnAttachStateChangeListener(this)
                impression()
            }
            override fun onViewDetachedFromWindow(view: View) {}
        })
    }

    private fun impression() = listener?.onImpression(ImpressionData(JSONObject().put("adUnitId", request?.adUnitId).toString()))
}
