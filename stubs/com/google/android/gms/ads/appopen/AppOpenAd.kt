// Stand-in for the Google Mobile Ads SDK's AppOpenAd: a load fills for a well-formed ad unit id; a show answers at once.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

class AppOpenAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null

    // No screen of its own: shown, a precise paid event of 2500 micros (cpm 2.5) and dismissal follow one another.
    fun show(activity: Activity) = Handler(Looper.getMainLooper()).post {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        onPaidEventListener?.onPaidEvent(AdValue(3, "USD", 2500))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            // The context and request are ignored and no network fetch happens, unlike the SDK's
            // AppOpenAd.load.
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.startsWith("ca-app-pub-") && adUnitId.contains('/')) callback.onAdLoaded(AppOpenAd(adUnitId))
                else callback.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID"))
            }
        }
    }
}
