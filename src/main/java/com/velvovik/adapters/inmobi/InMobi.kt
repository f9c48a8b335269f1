/*
 * Starts InMobi bidding: the starter initializes the SDK with the account id and hands the bidder
 * a new BidRequest plus the SDK token, or the error message. The bidder's token request is
 * scheduled as DispatchTask 27 with the request's context.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import app.dispatch2.DispatchTask
import com.inmobi.sdk.InMobiSdk
import com.velvovik.internal.bidding.BidRequest
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.TaskScheduler

// The InMobi adapter's bidding start: the SDK is started with the account id, then its token goes to the bidder.
class InMobiBiddingStarter(private val accountId: String) {
    fun startBidding(context: Context, bidder: InMobiBidder) {
        // An empty id throws IllegalStateException before the SDK is touched.
        check(accountId.isNotEmpty()) { "no app id" }
        InMobiSdk.init(context, accountId, null) {
            // A null error means the SDK started; on failure a missing message becomes an empty
            // string.
            if (it == null) bidder.onBidTokenLoaded(BidRequest(context), InMobiSdk.getToken())
            else bidder.onRequestFailed(it.message ?: "", 0, -1)
        }
    }
}

// The InMobi bidder, started through its adapter. No InMobi ad agent ships here, so a won bid fails in createAdapter.
class InMobiBidder(placementId: String, adType: Int, data: MediationInfo, @JvmField val adapter: Any?) : BiddingUnit(placementId, adType, data) {
    override fun requestBidToken(request: BidRequest) = TaskScheduler.execute(DispatchTask(27, this, request.context))

    override fun createAdapter(): MediationAgent = throw UnsupportedOperationException("InMobi ads are not supported")
}
