/*
 * Fetches a Yandex bidder token for one placement and, once a bid is won, builds the matching ad
 * agent. requestBidToken maps the numeric ad type to a Yandex AdType and adds the adapter
 * parameters, plus the requested size for banners, then hands a BidderTokenCallback to the token
 * loader. handleBidResult records the billing URL that createAdapter passes into the banner or
 * interstitial agent, so it has to run first.
 */
package com.velvovik.adapters.yandex

import callbacks.BidderTokenCallback
import com.velvovik.adapters.exchange.bridge.InterstitialAdImpl
import com.velvovik.internal.bidding.BidRequest
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidResult
import com.velvovik.mediation.bidding.BiddingUnit
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.AdType
import com.yandex.mobile.ads.common.BidderTokenLoader
import com.yandex.mobile.ads.common.BidderTokenRequestConfiguration

internal class YandexBiddingAd(
    adType: Int,
    data: MediationInfo,
    placementId: String,
    private val endpoint: String
) : BiddingUnit(placementId, adType, data) {

    /**
     * This is null when there is no response, JSON or ext object.
     */
    override val signalData: String?
        get() = response?.json?.optJSONObject("ext")?.optString("signaldata")

    private var billingUrl: String? = null

    override fun requestBidToken(request: BidRequest) {
        // It is cleared at the start so a URL from an earlier bid never reaches an agent built for
        // this one.
        billingUrl = null

        if (endpoint.isEmpty()) {
            onRequestFailed("Endpoint is not configured properly", 6, -1)
            return
        }

        val type = when (adType) {
            1 -> AdType.BANNER
            2 -> AdType.INTERSTITIAL
            4 -> AdType.REWARDED
            8 -> AdType.NATIVE
            64 -> AdType.APP_OPEN_AD
            else -> AdType.UNKNOWN
        }
        val bidderConfig = BidderTokenRequestConfiguration.Builder(type)
        bidderConfig.setParameters(YandexUtils.extraParams)
        val context = request.context
        val bannerSize = request.size
        if (bannerSize != null && type == AdType.BANNER) {
            bidderConfig.setBannerAdSize(
                if (bannerSize.isInline()) BannerAdSize.inlineSize(
                    context, bannerSize.width, bannerSize.height
                )
                else BannerAdSize.fixedSize(
                    context, bannerSize.width, bannerSize.height
                )
            )
        }
        BidderTokenLoader.loadBidderToken(context, bidderConfig.build(), BidderTokenCallback(false, this, request))
    }

    override fun createAdapter(): MediationAgent {
        // Only banner (1), interstitial (2) and rewarded (4) get an agent. Missing signal data
        // throws NullPointerException, and any other type throws NoWhenBranchMatchedException.
        val signalData = signalData!!
        return when (adType) {
            1 -> YandexBannerAd(placementId, signalData, billingUrl)
            2 -> InterstitialAdImpl(placementId, signalData, billingUrl, 1)
            4 -> InterstitialAdImpl(placementId, signalData, billingUrl, 2)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun handleBidResult(bidResult: BidResult) {
        if (bidResult.isSuccess) {
            billingUrl = response?.buildUrl("burl", bidPrice = bidResult.price)
        } else {
            // A failed bid sets retryDelay to 1 before the base class handles the result.
            retryDelay = 1
        }
        super.handleBidResult(bidResult)
    }
}
