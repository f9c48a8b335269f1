// Stand-in for the IronSource Yandex adapter's interstitial load step.
package com.ironsource.adapters.yandex.interstitial

import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

class b_2 {
    companion object {
        @JvmStatic fun c(loader: InterstitialAdLoader?, config: AdRequestConfiguration?) { config?.let { loader?.loadAd(it) } }
    }
}
