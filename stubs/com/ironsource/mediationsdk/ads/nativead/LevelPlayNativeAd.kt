// Stand-in for the IronSource LevelPlay native ad and its listener.
package com.ironsource.mediationsdk.ads.nativead

import com.ironsource.mediationsdk.logger.IronSourceError

fun interface LevelPlayNativeAdListener { fun onAdLoadFailed(ad: LevelPlayNativeAd?, error: IronSourceError?) }

class LevelPlayNativeAd(private val listener: LevelPlayNativeAdListener?) {
    companion object {
        @JvmStatic fun e(ad: LevelPlayNativeAd?, error: IronSourceError?) { ad?.listener?.onAdLoadFailed(ad, error) }
    }
}
