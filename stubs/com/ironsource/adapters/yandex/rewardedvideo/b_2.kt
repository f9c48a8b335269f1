// Stand-in for the IronSource Yandex adapter's rewarded load step.
package com.ironsource.adapters.yandex.rewardedvideo

import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class b_2 {
    companion object {
        @JvmStatic fun c(loader: RewardedAdLoader?, config: AdRequestConfiguration?) { config?.let { loader?.loadAd(it) } }
    }
}
