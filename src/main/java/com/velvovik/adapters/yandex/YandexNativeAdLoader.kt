/*
 * Loads a Yandex native ad as a banner-style mediation agent. onRequestMainThread builds a
 * configuration with automatic image loading and the shared age, gender and location targeting,
 * then starts a NativeAdLoader that reports to this object. On success the ad gets this object as
 * its event listener, so impressions and revenue arrive here, and the ad is passed on through a
 * posted task. Failures go to the shared error mapping.
 */
package com.velvovik.adapters.yandex

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.TaskScheduler
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import core.AdsSettings
import tasks.NativeAdLoadedTask

internal class YandexNativeAdLoader(placement: String) : MediationBannerAgent(placement), NativeAdLoadListener,
    NativeAdEventListener {

    override var view: View? = null

    init {
        waitForPayments = true
    }

    override fun onRequestMainThread() {
        val request = NativeAdRequestConfiguration.Builder(placementId)
            .setShouldLoadImagesAutomatically(true)

        val profile = AdsSettings.targeting
        val age = profile.age
        if (age > 0) {
            request.setAge(age.toString())
        }
        when (profile.gender) {
            1 -> request.setGender("male")
            2 -> request.setGender("female")
        }
        profile.location?.let { request.setLocation(it) }

        val loader = NativeAdLoader(context)
        loader.setNativeAdLoadListener(this)
        loader.loadAd(request.build())
    }

    override fun onAdLoaded(nativeAd: NativeAd) {
        // The listener is registered before posting, so impressions are reported through this
        // agent's revenue path.
        nativeAd.setNativeAdEventListener(this)

        // The loaded ad is passed on through a task posted to the main thread, along with the
        // agent's context.
        TaskScheduler.mainThread.post(10, NativeAdLoadedTask(10, nativeAd, context, this))
    }

    override fun disposeAd() {
        super.disposeAd()
        // view is cleared after the base dispose, so the getter no longer returns a stale native
        // view.
        view = null
    }

    override fun onLeftApplication() {

    }

    override fun onReturnedToApplication() {

    }

    override fun onImpression(data: ImpressionData?) {
        YandexUtils.reportRevenue(this, data)
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexUtils.reportLoadError(this, error)
    }

    override fun requestAd() {
        requestMainThread()
    }
}
