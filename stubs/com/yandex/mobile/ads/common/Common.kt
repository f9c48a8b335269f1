// Stand-in for the Yandex Mobile Ads SDK's common request, error and bidder-token classes.
package com.yandex.mobile.ads.common

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.banner.BannerAdSize
import org.json.JSONObject

internal fun onMain(r: () -> Unit) = Handler(Looper.getMainLooper()).post(r)

data class AdRequest(
    val age: String? = null, val gender: String? = null, val location: Location? = null,
    val contextTags: List<String>? = null, val biddingData: String? = null, val parameters: Map<String, String>? = null
) {
    class Builder {
        private var r = AdRequest()
        fun setAge(v: String) = apply { r = r.copy(age = v) }
        fun setGender(v: String) = apply { r = r.copy(gender = v) }
        fun setLocation(v: Location) = apply { r = r.copy(location = v) }
        fun setContextTags(v: List<String>) = apply { r = r.copy(contextTags = v) }
        fun setBiddingData(v: String) = apply { r = r.copy(biddingData = v) }
        fun setParameters(v: Map<String, String>) = apply { r = r.copy(parameters = v) }
        fun build() = r
    }
}

data class AdRequestConfiguration(
    val adUnitId: String, val age: String? = null, val gender: String? = null, val location: Location? = null,
    val biddingData: String? = null, val parameters: Map<String, String>? = null
) {
    class Builder(adUnitId: String) {
        private var r = AdRequestConfiguration(adUnitId)
        fun setAge(v: String) = apply { r = r.copy(age = v) }
        fun setGender(v: String) = apply { r = r.copy(gender = v) }
        fun setLocation(v: Location) = apply { r = r.copy(location = v) }
        fun setBiddingData(v: String) = apply { r = r.copy(biddingData = v) }
        fun setParameters(v: Map<String, String>) = apply { r = r.copy(parameters = v) }
        fun build() = r
    }
}

// Codes: 1 internal, 2 invalid request, 3 network, 4 no fill.
data class AdRequestError(val code: Int, val description: String)

data class ImpressionData(val rawData: String)

enum class AdType { BANNER, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN_AD, UNKNOWN }

data class BidderTokenRequestConfiguration(
    val adType: AdType, val bannerAdSize: BannerAdSize? = null, val parameters: Map<String, String>? = null
) {
    class Builder(adType: AdType) {
        private var r = BidderTokenRequestConfiguration(adType)
        fun setParameters(v: Map<String, String>) = apply { r = r.copy(parameters = v) }
        fun setBannerAdSize(v: BannerAdSize) = apply { r = r.copy(bannerAdSize = v) }
        fun build() = r
    }
}

interface BidderTokenLoadListener {
    fun onBidderTokenLoaded(token: String)
    fun onBidderTokenFailedToLoad(failureReason: String)
}

object BidderTokenLoader {
    @JvmStatic
    fun loadBidderToken(context: Context, config: BidderTokenRequestConfiguration, listener: BidderTokenLoadListener) = onMain {
        // Fails only for UNKNOWN. Otherwise it gives the configuration written as readable JSON,
        // with no call to the SDK, whereas the real Yandex loader gives an opaque token that the
        // SDK produces.
        if (config.adType == AdType.UNKNOWN) listener.onBidderTokenFailedToLoad("Unsupported ad type")
        else listener.onBidderTokenLoaded(
            JSONObject().put("adType", config.adType.name).put("width", config.bannerAdSize?.width)
                .put("height", config.bannerAdSize?.height).put("parameters", JSONObject(config.parameters ?: mapOf<String, String>())).toString()
        )
    }
}
