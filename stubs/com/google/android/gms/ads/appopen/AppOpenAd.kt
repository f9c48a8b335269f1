// Stand-in for the Google Mobile Ads SDK's AppOpenAd: a load fills for a well-formed ad unit id.
package com.google.android.gms.ads.appopen

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class AppOpenAd private constructor(val adUnitId: String) {
    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.startsWith("ca-app-pub-") && adUnitId.contains('/')) callback.onAdLoaded(AppOpenAd(adUnitId))
                else callback.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID"))
            }
        }
    }
}
