package com.velvovik.adapters.admob

import android.graphics.drawable.Drawable
import android.net.Uri
import app.dispatch2.DispatchTask
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView

// AdMob native content: a_5 headline, b body, c call to action, d/e icon, f/g media image, h rating,
// i advertiser, j store, k price, l has video, m media aspect ratio, n ad label, p video height hint.
class i_2 : MediationNativeAdContent() {
    @JvmField var q: NativeAd? = null
    @JvmField var a_5: String? = null
    @JvmField var b: String? = null
    @JvmField var c: String? = null
    @JvmField var d: Drawable? = null
    @JvmField var e: Uri? = null
    var f by this::mediaImage
    @JvmField var g: Uri? = null
    @JvmField var h: Double? = null
    @JvmField var i: String? = null
    @JvmField var j: String? = null
    @JvmField var k: String? = null
    var l by this::hasVideoContent
    @JvmField var m = 0f
    @JvmField var n: String? = null
    @JvmField var p = 0

    override fun bindAdView(view: CASNativeView) {
        view.headlineView?.text = a_5
        view.bodyView?.text = b
        view.callToActionView?.text = c
        view.iconView?.setImageDrawable(d)
        view.advertiserView?.text = i
        view.storeView?.text = j
        view.priceView?.text = k
        view.adLabelView?.text = n
    }
}

// Reports an AdMob native ad's paid events to its agent f.
class j_2(@JvmField val f: MediationBannerAgent) : OnPaidEventListener {
    override fun onPaidEvent(value: AdValue) = f.onAdRevenuePaid(value.valueMicros / 1e6, if (value.precisionType == 3) 0 else 1)
}

// An AdMob native unit: the loaded ad is mapped by DispatchTask 21.
class AdMobNativeAgent(placementId: String) : MediationBannerAgent(placementId) {
    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        AdLoader.Builder(context, placementId).forNativeAd { DispatchTask(21, it, j_2(this)).run() }
            .withAdListener(object : AdListener() {
                // AdMob codes 1 invalid request, 2 network, 3 no fill.
                override fun onAdFailedToLoad(error: LoadAdError) =
                    this@AdMobNativeAgent.onAdFailedToLoad(error.message, intArrayOf(0, 6, 2, 3).getOrElse(error.code) { 0 })
            }).build().loadAd(AdRequest.Builder().build())
    }
}
