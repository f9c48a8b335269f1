/*
 * Runs one network's bid for a unit. beginRequest asks the network for a token, and
 * onBidTokenLoaded posts that token to the unit's endpoint off the main thread. The reply returns
 * on the main thread as a BidResult. A win creates the network's agent at the bid price and loads
 * it, through the controller when one is set; a loss, timeout or error reports onBidLost.
 * BidResponse keeps the winning bid JSON and fills the price macro in its URLs.
 */
package com.velvovik.mediation.bidding

import com.velvovik.internal.bidding.BidRequest
import com.velvovik.internal.mediation.BannerController
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.RequestUnit
import com.velvovik.sdk.base.TaskScheduler
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

data class BidResult(val isSuccess: Boolean, val price: Double)

// The winning bid object: price, burl, ext.
class BidResponse(@JvmField val json: JSONObject) {
    /**
     * A missing or empty key gives null; otherwise every ${AUCTION_PRICE} becomes the price text,
     * so "win?p=${AUCTION_PRICE}" with 1.5 gives "win?p=1.5".
     */
    fun buildUrl(key: String, bidPrice: Double = 0.0): String? =
        json.optString(key).ifEmpty { null }?.replace("\${AUCTION_PRICE}", bidPrice.toString())
}

// One network's bid for a unit: token, bid request to data's "endpoint", result, winning agent.
abstract class BiddingUnit(@JvmField val placementId: String, @JvmField val adType: Int, @JvmField val data: MediationInfo) : RequestUnit() {
    @JvmField var response: BidResponse? = null
    @JvmField var retryDelay = 0
    @JvmField var errorMessage: String? = null
    @JvmField var errorCode = 0
    @JvmField var result: BidResult? = null
    @JvmField var agent: MediationAgent? = null
    // The winner loads through this controller when set.
    @JvmField var manager: MediationController? = null
    private var request: BidRequest? = null

    open val signalData: String? get() = null

    abstract fun requestBidToken(request: BidRequest)

    // The round as the ad unit's request job times it (TimeoutTask mode 1).
    // A banner unit's round asks with its view's size.
    override fun beginRequest() = requestBidToken(BidRequest(Services.contextService.context, (manager as? BannerController)?.view?.size))

    /**
     * A timeout counts as error code 2 with a negative delay, which leaves retryDelay unchanged.
     */
    override fun onRequestTimeout() = onRequestFailed("Timeout", 2, -1)

    abstract fun createAdapter(): MediationAgent

    // Posts {"id", "adType", "token"}; a non-empty 200 body is the winning bid, anything else a loss.
    open fun onBidTokenLoaded(request: BidRequest, token: String) {
        // Kept so that a winning agent later takes this request's context.
        this.request = request
        TaskScheduler.executor.execute {
            try {
                val c = URL(data.config.optString("endpoint")).openConnection() as HttpURLConnection
                // Both limits are 10 seconds, so a stalled endpoint ends in an exception and a
                // failed round.
                c.connectTimeout = 10000
                c.readTimeout = 10000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use {
                    it.write(JSONObject().put("id", placementId).put("adType", adType).put("token", token).toString().toByteArray())
                }
                // Any status other than 200 reads as an empty body, which counts as a loss rather
                // than an error.
                val body = if (c.responseCode == 200) c.inputStream.bufferedReader().use { it.readText() } else ""
                c.disconnect()
                // A body that is not JSON throws here and fails the round with code 2.
                val bid = if (body.isBlank()) null else JSONObject(body)
                TaskScheduler.mainThread.post(0) post@{
                    // A result for a round that is no longer the unit's current one is ignored.
                    if (manager.let { it != null && it.bidding.currentRequest !== this }) return@post
                    bid?.let { response = BidResponse(it) }
                    // With no bid the price is 0.0.
                    handleBidResult(BidResult(bid != null, bid?.optDouble("price") ?: 0.0))
                }
            } catch (t: Throwable) {
                onRequestFailed(t.toString(), 2, -1)
            }
        }
    }

    open fun handleBidResult(bidResult: BidResult) {
        result = bidResult
        // A loss only records the result and tells the controller, if there is one.
        if (!bidResult.isSuccess) return manager?.onBidLost(this) ?: Unit
        try {
            agent = createAdapter().also { a ->
                a.network = data.network
                a.cpm = bidResult.price
                // The agent uses the request's context rather than falling back to the installed
                // one.
                request?.let { a.context = it.context }
                // Without a controller the agent requests its ad directly.
                manager?.loadAgent(a) ?: a.requestAd()
            }
        } catch (t: Throwable) {
            // A failure while creating or starting the agent fails the round with code 0.
            onRequestFailed(t.toString(), 0, -1)
        }
    }

    fun onRequestFailed(message: String, code: Int, delay: Int) {
        errorMessage = message
        errorCode = code
        // A negative delay keeps the previous retryDelay; a delay of 30 replaces it with 30.
        if (delay >= 0) retryDelay = delay
        manager?.onBidLost(this)
    }
}
