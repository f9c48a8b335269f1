/*
 * Maps config units to Yandex agents: one interstitial implementation serves both interstitial and
 * rewarded, told apart by its last argument. Bidding units are built from the unit's id and
 * endpoint.
 */
package com.velvovik.adapters.yandex

import ads.AdType
import com.velvovik.adapters.exchange.bridge.InterstitialAdImpl
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject

// Units: {"network": "Yandex", "id": placement}; a bidding unit adds "endpoint", its bid URL.
class YandexAdapter : MediationAdapter("Yandex") {
    override fun createAgent(type: AdType, unit: JSONObject): MediationAgent? {
        val id = unit.optString("id")
        // Other ad types get no agent; a missing "id" gives an empty string.
        return when (type) {
            AdType.Banner -> YandexBannerAd(id, null, null)
            AdType.Interstitial -> InterstitialAdImpl(id, null, null, 1)
            AdType.Rewarded -> InterstitialAdImpl(id, null, null, 2)
            AdType.Native -> YandexNativeAdLoader(id)
            else -> null
        }
    }

    override fun createBidUnit(type: AdType, unit: JSONObject): BiddingUnit =
        YandexBiddingAd(type.toFlag(), MediationInfo(networkName, unit), unit.optString("id"), unit.optString("endpoint"))

    /**
     * Read from YandexUtils.extraParams under "adapter_version".
     */
    override fun getVersionAndVerify() = YandexUtils.extraParams["adapter_version"]
}
