/*
 * Adapts Yandex's bidder-token listener to a bidding unit. A loaded token goes to onBidTokenLoaded
 * with the held request, and a failure goes to onRequestFailed with its reason and the fixed
 * values 0 and -1.
 */
package callbacks

import com.velvovik.internal.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.yandex.mobile.ads.common.BidderTokenLoadListener

class BidderTokenCallback(@JvmField val flag: Boolean, private val unit: BiddingUnit, private val request: BidRequest) :
    BidderTokenLoadListener {
    override fun onBidderTokenLoaded(token: String) = unit.onBidTokenLoaded(request, token)
    override fun onBidderTokenFailedToLoad(failureReason: String) = unit.onRequestFailed(failureReason, 0, -1)
}
