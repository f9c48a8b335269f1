/*
 * Connects AdMob to the mediation layer. The adapter initializes MobileAds with the service
 * context, creates app-open wrappers, and creates a native agent for Native units only.
 * AdMobAppOpen loads one AppOpenAd and reports null for success or a code for failure. When shown,
 * it translates AdMob's full-screen and paid callbacks into AdContentListener calls, with revenue
 * described by AdRevenueInfo tagged AppOpen, AdMob and the unit id.
 */
package com.velvovik.adapters.admob

import ads.AdContentListener
import ads.AdType
import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.velvovik.internal.content.AdRevenueInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAppOpen

class AdMobAdapter : MediationAdapter("AdMob") {
    override fun initMain() {
        // The initialization status is ignored; onInitialized receives null once AdMob reports
        // back.
        MobileAds.initialize(Services.contextService.context) { onInitialized(null) }
    }

    override fun initAppOpenAd(unitId: String, listener: AdContentListener): MediationAppOpen = AdMobAppOpen(unitId, listener)

    override fun getVersionAndVerify(): String = MobileAds.getVersion()

    /**
     * Every other ad type gets no agent. A unit without an "id" gives an empty string through
     * optString.
     */
    override fun createAgent(type: ads.AdType, unit: org.json.JSONObject) = if (type == ads.AdType.Native) AdMobNativeAgent(unit.optString("id")) else null
}

class AdMobAppOpen(@JvmField val unitId: String, @JvmField val listener: AdContentListener) : MediationAppOpen() {
    @JvmField
    var ad: AppOpenAd? = null

    /**
     * done receives null on success or an SDK error code on failure, for example AdMob 3 becomes
     * 1001 and AdMob 2 becomes 0.
     */
    override fun load(context: Context, done: (Int?) -> Unit) {
        AppOpenAd.load(context, unitId, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                this@AdMobAppOpen.ad = ad
                done(null)
            }

            // AdMob's code 3 is no fill; the rest are request errors.
            override fun onAdFailedToLoad(error: LoadAdError) = done(if (error.code == 3) 1001 else 0)
        })
    }

    /**
     * Returns true when a loaded ad was shown and false when none is loaded. The callbacks are
     * attached before show so that no event is missed.
     */
    override fun show(activity: Activity) = ad?.let {
        it.fullScreenContentCallback = object : FullScreenContentCallback() {
            // No price is known when shown: accuracy 2 reports zero.
            override fun onAdShowedFullScreenContent() = listener.onShown(info(2, 0.0))
            override fun onAdFailedToShowFullScreenContent(error: AdError) = listener.onShowFailed(error.message)
            override fun onAdClicked() = listener.onClicked()
            override fun onAdDismissedFullScreenContent() = listener.onClosed()
        }
        // AdMob's precision 3 is precise; the value is in micros per impression.
        it.onPaidEventListener = OnPaidEventListener { v -> listener.onAdRevenuePaid(info(if (v.precisionType == 3) 0 else 1, v.valueMicros / 1e6)) }
        it.show(activity)
    } != null

    private fun info(accuracy: Int, revenue: Double) = AdRevenueInfo(AdType.AppOpen, "AdMob", unitId, null, accuracy, revenue)
}
