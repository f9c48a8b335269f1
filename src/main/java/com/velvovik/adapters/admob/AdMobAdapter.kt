package com.velvovik.adapters.admob

import ads.AdContentListener
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAppOpen

class AdMobAdapter : MediationAdapter("AdMob") {
    override fun initMain() {
        MobileAds.initialize(Services.contextService.context) { onInitialized(null) }
    }

    override fun initAppOpenAd(unitId: String, listener: AdContentListener): MediationAppOpen = AdMobAppOpen(unitId)

    override fun getVersionAndVerify(): String = MobileAds.getVersion()

    override fun createAgent(type: ads.AdType, unit: org.json.JSONObject) = if (type == ads.AdType.Native) AdMobNativeAgent(unit.optString("id")) else null
}

class AdMobAppOpen(@JvmField val unitId: String) : MediationAppOpen() {
    @JvmField
    var ad: AppOpenAd? = null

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
}
