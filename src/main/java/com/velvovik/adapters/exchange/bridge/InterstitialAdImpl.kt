/*
 * Wraps Yandex's interstitial and rewarded loaders as one mediation agent. A request builds the
 * loader for the kind and registers this agent for the result. A loaded ad is kept until it is
 * shown, and showing attaches this agent as the ad's event listener. An impression hands the
 * billing URL, when present, to a task and reports revenue. Dismissal and reward map to the
 * agent's close and completion events, and disposal detaches the listener and drops the ad.
 */
package com.velvovik.adapters.exchange.bridge

import android.app.Activity
import com.velvovik.adapters.yandex.BillingUrlTask
import com.velvovik.adapters.yandex.YandexUtils
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.TaskScheduler
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

// The Yandex full-screen agent: kind 1 interstitial, kind 2 rewarded.
class InterstitialAdImpl(
    placementId: String, @JvmField val biddingData: String?, @JvmField val billingUrl: String?, @JvmField val kind: Int
) : MediationAgent(placementId), InterstitialAdLoadListener, RewardedAdEventListener {
    /**
     * Set by onAdLoaded and cleared by disposeAd; showAd needs it set.
     */
    private var ad: InterstitialAd? = null

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        // Kind 2 picks the rewarded loader; any other kind, not just 1, gets the interstitial one.
        val loader = if (kind == 2) RewardedAdLoader(context) else InterstitialAdLoader(context)
        loader.setAdLoadListener(this)
        loader.loadAd(YandexUtils.createRequestConfig(placementId, biddingData))
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        this.ad = ad
        onAdLoaded()
    }

    override fun onAdFailedToLoad(error: AdRequestError) = YandexUtils.reportLoadError(this, error)

    override fun showAd(activity: Activity) {
        // Showing before a load, or after disposeAd, throws instead of doing nothing.
        val ad = ad ?: throw IllegalStateException("Ad not loaded")
        ad.setAdEventListener(this)
        ad.show(activity)
    }

    override fun onAdImpression(data: ImpressionData?) {
        // The billing task is handed to TaskScheduler's executor before revenue is reported.
        billingUrl?.let { TaskScheduler.executor.execute(BillingUrlTask(it, 0)) }
        YandexUtils.reportRevenue(this, data)
    }

    override fun onAdDismissed() = onAdClosed()

    override fun onRewarded() = onAdCompleted()

    override fun disposeAd() {
        // The listener is cleared before the ad is dropped, so the ad no longer calls back into
        // this agent.
        ad?.setAdEventListener(null)
        ad = null
    }
}
