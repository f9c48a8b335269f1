// Stand-in for the Google Mobile Ads SDK's native loading (AdLoader, AdListener) and its MediaContent, ResponseInfo, AdValue, OnPaidEventListener.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import java.util.UUID

class MediaContent(val aspectRatio: Float, private val video: Boolean, val mainImage: Drawable?) {
    fun hasVideoContent() = video
}

class ResponseInfo(val responseId: String?)

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

fun interface OnPaidEventListener { fun onPaidEvent(value: AdValue) }

abstract class AdListener { open fun onAdFailedToLoad(error: LoadAdError) {} }

// A load fills for a well-formed ad unit id, with an ad that has a response id only.
class AdLoader private constructor(private val b: Builder) {
    /**
     * No request leaves the device and the AdRequest is ignored, unlike the SDK, which fetches the
     * ad over the network.
     */
    fun loadAd(request: AdRequest) = Handler(Looper.getMainLooper()).post {
        if (b.unitId.startsWith("ca-app-pub-") && b.unitId.contains('/')) b.onAd(NativeAd(ResponseInfo(UUID.randomUUID().toString())))
        else b.listener?.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID"))
    }

    class Builder(context: Context, @JvmField val unitId: String) {
        @JvmField var onAd: (NativeAd) -> Unit = {}
        @JvmField var listener: AdListener? = null
        fun forNativeAd(l: (NativeAd) -> Unit) = apply { onAd = l }
        fun withAdListener(l: AdListener) = apply { listener = l }
        fun build() = AdLoader(this)
    }
}
