/*
 * Wraps a Yandex BannerAdView as a mediation banner agent. requestAd goes through
 * requestMainThread, and onRequestMainThread replaces any previous view, sizes the new one from
 * size, and fills an AdRequest with the shared targeting profile, optional bidding data and the
 * adapter parameters before loading. Results come back through the BannerAdEventListener
 * callbacks, which forward load success, errors and revenue to the agent. adView is the only state
 * they share; it is replaced on each request and cleared on dispose.
 */
package com.velvovik.adapters.yandex

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.TaskScheduler
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import core.AdsSettings

internal class YandexBannerAd(
    placement: String,
    private val biddingData: String?,
    private val trackingUrl: String?
) : MediationBannerAgent(placement), BannerAdEventListener {

    private var adView: BannerAdView? = null

    init {
        waitForPayments = true
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
    }

    override val view: View?
        get() = adView

    override fun onRequestMainThread() {
        // A repeated request first detaches the listener from the old view and destroys it, so
        // that view's late callbacks don't reach this agent; a failure here is only logged and the
        // new request goes on.
        adView?.runCatching {
            setBannerAdEventListener(null)
            destroy()
        }?.onFailure {
            warning("Destroy view: $it")
        }
        adView = null

        val isInline = size.isInline()

        val view = BannerAdView(context)
        view.visibility = View.VISIBLE

        // If the visibility does not read back as VISIBLE, the request stops with an Error before
        // adView is assigned.
        if (view.visibility != View.VISIBLE)
            throw Error("Ad blocked by OS")

        adView = view
        view.setAdUnitId(placementId)
        // size.isInline() picks inlineSize over fixedSize; both use the same width and height.
        view.setAdSize(
            if (isInline) BannerAdSize.inlineSize(
                context, size.width, size.height
            )
            else BannerAdSize.fixedSize(
                context, size.width, size.height
            )
        )
        view.setBannerAdEventListener(this)
        view.layoutParams = createAdaptiveLayout()

        val request = AdRequest.Builder()
        val profile = AdsSettings.targeting
        val age = profile.age
        // Age is sent only when positive, and gender only for 1 or 2; any other gender value
        // leaves it unset.
        if (age > 0) {
            request.setAge(age.toString())
        }
        when (profile.gender) {
            1 -> request.setGender("male")
            2 -> request.setGender("female")
        }
        profile.location?.let { request.setLocation(it) }
        val keywords = profile.keywords
        if (!keywords.isNullOrEmpty()) {
            request.setContextTags(keywords.toList())
        }
        biddingData?.let { request.setBiddingData(it) }
        request.setParameters(YandexUtils.extraParams)
        view.loadAd(request.build())
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? BannerAdView)?.apply {
            setBannerAdEventListener(null)
            destroy()
        }
    }

    override fun onAdLoaded() {
        adView?.apply {
            layoutParams = createAdaptiveLayout()
        }
        super.onAdLoaded()
    }

    override fun onImpression(data: ImpressionData?) {
        // The tracking URL is run as a BillingUrlTask on the shared executor before revenue is
        // reported.
        trackingUrl?.let { TaskScheduler.executor.execute(BillingUrlTask(it, 0)) }
        YandexUtils.reportRevenue(this, data)
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexUtils.reportLoadError(this, error)
    }

    override fun onLeftApplication() {

    }

    override fun onReturnedToApplication() {

    }

    override fun requestAd() {
        requestMainThread()
    }

}
