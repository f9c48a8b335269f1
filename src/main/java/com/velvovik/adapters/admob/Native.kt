/*
 * Loads AdMob native ads for the mediation layer and holds their assets in a content object that
 * fills a CASNativeView. AdMobNativeAgent requests on the main-thread path and hands each loaded
 * NativeAd, with a paid-event listener, to DispatchTask kind 21. Load failures reach the agent
 * with AdMob's codes remapped to the SDK's own. AdMobPaidEventListener turns micros into revenue
 * and precision into an accuracy flag.
 */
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

class AdMobNativeContent : MediationNativeAdContent() {
    /**
     * All fields start empty. bindAdView uses only the text fields and the icon drawable, so the
     * URIs, rating, aspect ratio and video hint are read elsewhere, if at all.
     */
    @JvmField var nativeAd: NativeAd? = null
    @JvmField var headline: String? = null
    @JvmField var body: String? = null
    @JvmField var callToAction: String? = null
    @JvmField var icon: Drawable? = null
    @JvmField var iconUri: Uri? = null
    @JvmField var mediaImageUri: Uri? = null
    @JvmField var starRating: Double? = null
    @JvmField var advertiser: String? = null
    @JvmField var store: String? = null
    @JvmField var price: String? = null
    @JvmField var mediaAspectRatio = 0f
    @JvmField var adLabel: String? = null
    @JvmField var videoHeightHint = 0

    /**
     * Every view slot is optional, so a layout without a price view simply skips the price, and a
     * null value clears a view's text.
     */
    override fun bindAdView(view: CASNativeView) {
        view.headlineView?.text = headline
        view.bodyView?.text = body
        view.callToActionView?.text = callToAction
        view.iconView?.setImageDrawable(icon)
        view.advertiserView?.text = advertiser
        view.storeView?.text = store
        view.priceView?.text = price
        view.adLabelView?.text = adLabel
    }
}

// Reports an AdMob native ad's paid events to its agent.
class AdMobPaidEventListener(@JvmField val agent: MediationBannerAgent) : OnPaidEventListener {
    /**
     * For example, 1,200,000 micros at precision 3 becomes revenue 1.2 with accuracy 0; any other
     * precision gives accuracy 1.
     */
    override fun onPaidEvent(value: AdValue) = agent.onAdRevenuePaid(value.valueMicros / 1e6, if (value.precisionType == 3) 0 else 1)
}

// An AdMob native unit: the loaded ad is mapped by DispatchTask 21.
class AdMobNativeAgent(placementId: String) : MediationBannerAgent(placementId) {
    /**
     * Defers to the base class's main-thread request path, which this class overrides below.
     */
    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        AdLoader.Builder(context, placementId).forNativeAd { DispatchTask(21, it, AdMobPaidEventListener(this)).run() }
            .withAdListener(object : AdListener() {
                // AdMob codes 1 invalid request, 2 network, 3 no fill.
                override fun onAdFailedToLoad(error: LoadAdError) =
                    this@AdMobNativeAgent.onAdFailedToLoad(error.message, intArrayOf(0, 6, 2, 3).getOrElse(error.code) { 0 })
            }).build().loadAd(AdRequest.Builder().build())
    }
}
