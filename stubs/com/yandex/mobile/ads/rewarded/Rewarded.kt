// Stand-in for the Yandex Mobile Ads SDK's rewarded loader and ad.
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

interface RewardedAdEventListener : InterstitialAdEventListener {
    fun onRewarded()
}

class RewardedAd(id: String) : InterstitialAd(id) {
    /**
     * Calls onRewarded with no Reward argument, unlike the SDK's onRewarded(Reward).
     */
    override fun reward(l: InterstitialAdEventListener) { (l as? RewardedAdEventListener)?.onRewarded() }
}

class RewardedAdLoader(context: Context) : InterstitialAdLoader(context) {
    override fun create(id: String) = RewardedAd(id)
}
