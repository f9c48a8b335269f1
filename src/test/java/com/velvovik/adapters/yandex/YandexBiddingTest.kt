/*
 * Bidding tests for the adapter, run against the shared local server helper. The server answers a
 * banner request or any request naming R-M-5 with the won bid, and everything else with an empty
 * body. It holds R-M-5 for 2500 ms so that round can time out first. One long test runs a banner
 * round, a lost interstitial round and a timed-out rewarded round in turn. The other tests drive
 * the bidding unit and the adapter directly.
 */
package com.velvovik.adapters.yandex

import ads.*
import com.velvovik.adapters.exchange.bridge.InterstitialAdImpl
import com.velvovik.internal.bidding.BidRequest
import com.yandex.mobile.ads.banner.BannerAdSize
import com.velvovik.internal.ConfigData
import com.velvovik.internal.impl.*
import com.velvovik.internal.services.*
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class YandexBiddingTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val won = """{"price":2.5,"burl":"http://h/win?p=${'$'}{AUCTION_PRICE}","ext":{"signaldata":"SIG"}}"""

    @Test
    fun bidRoundSendsTokenAndLoadsWinner() {
        val hits = LinkedBlockingQueue<String>()
        // The sleep runs before the reply is chosen, so the R-M-5 request gets its won bid only
        // after 2500 ms.
        val srv = server(hits) { if ("R-M-5" in it) Thread.sleep(2500); if (it.contains("BANNER") || "R-M-5" in it) won else "" }
        Services.initialize(ContextService(ctx, null))
        // A banner slot's round asks with the view's size, and its winner loads at that size.
        val view = BannerAdView(ctx, manager("bid"), BannerSize(300, 250))
        view.manager.applyRemoteConfig(ConfigData(JSONObject("""{"Banner":[{"network":"Yandex","id":"R-M-1-1",
            "endpoint":"http://127.0.0.1:${srv.address.port}/bid"}]}""")), "b")
        drain()
        view.load()
        idle()
        // The recorded line starts with the path and a space; removing them leaves the JSON bid
        // request.
        val sent = JSONObject(hits.poll(5, SECONDS)!!.removePrefix("/bid "))
        assertEquals(listOf("R-M-1-1", 1), listOf(sent.get("id"), sent.get("adType")))
        // The token is a JSON string nested inside the request, and it carries the slot's type and
        // size.
        val token = JSONObject(sent.getString("token"))
        assertEquals(listOf("BANNER", 300, 250), listOf(token.get("adType"), token.get("width"), token.get("height")))
        waitFor { view.currentAd != null }
        assertEquals(BannerAdSize(300, 250, false), ((view.currentAd!!.key as YandexBannerAd).view as com.yandex.mobile.ads.banner.BannerAdView).adSize)
        // A config unit with an endpoint bids through the controller; a lost bid goes on to the next unit.
        val units = controller(AdType.Interstitial, """{"Interstitial":[{"network":"Yandex","id":"R-M-3-3",
            "endpoint":"http://127.0.0.1:${srv.address.port}/bid"},{"network":"Yandex","id":"R-M-4-4"}]}""")
        // The interstitial request gets the empty reply, which counts as a lost bid.
        units.load()
        idle()
        assertTrue(hits.poll(5, SECONDS)!!.contains("INTERSTITIAL"))
        val inter = units.bidding.currentRequest as BiddingUnit
        waitFor { inter.result != null }
        idle()
        // A lost bid gives BidResult(false, 0.0), a retry delay of 1 and no agent.
        assertEquals(listOf(BidResult(false, 0.0), 1, null), listOf(inter.result, inter.retryDelay, inter.agent))
        // The controller then moves on to the next configured unit, R-M-4-4, which has no
        // endpoint.
        assertEquals("R-M-4-4", (units.nextAgent() as InterstitialAdImpl).placementId)
        // The unit's request job times the round out.
        val slow = controller(AdType.Rewarded, """{"Rewarded":[{"network":"Yandex","id":"R-M-5","endpoint":"http://127.0.0.1:${srv.address.port}/"}]}""")
        slow.load()
        val round = slow.bidding.currentRequest as BiddingUnit
        assertTrue(slow.bidding.requestJob.isActive)
        // Two seconds of virtual looper time pass while the server is still holding its reply,
        // which ends the round with Timeout.
        ShadowLooper.idleMainLooper(2, SECONDS)
        waitFor { slow.bidding.currentRequest == null }
        assertEquals("Timeout", round.errorMessage)
        // The bid that answers after its round has timed out changes nothing.
        Thread.sleep(3000)
        idle()
        assertNull(round.result ?: slow.nextAgent())
        srv.stop(0)
    }

    @Test
    fun tokenRequestFailures() {
        // An empty endpoint fails at once with error code 6.
        YandexBiddingAd(1, MediationInfo(), "R", "").run {
            requestBidToken(BidRequest(ctx))
            assertEquals(listOf("Endpoint is not configured properly", 6), listOf(errorMessage, errorCode))
        }
        // Type 16 fails only after the posted work runs, hence idle.
        YandexBiddingAd(16, MediationInfo(), "R", "http://e").run {
            requestBidToken(BidRequest(ctx))
            idle()
            assertEquals("Unsupported ad type", errorMessage)
        }
    }

    @Test
    fun settledBidBuildsAgentForItsType() {
        val unit = YandexBiddingAd(4, MediationInfo(), "R", "http://e").apply { response = BidResponse(JSONObject(won)) }
        // A won result builds an agent from the stored response: signaldata becomes biddingData,
        // and the burl gets the price filled in.
        unit.handleBidResult(BidResult(true, 2.5))
        val agent = unit.agent as InterstitialAdImpl
        assertEquals(listOf("R", "SIG", "http://h/win?p=2.5", 2), listOf(agent.placementId, agent.biddingData, agent.billingUrl, agent.kind))
        // A later lost result at 9.0 leaves the billing URL at the won price.
        unit.handleBidResult(BidResult(false, 9.0))
        assertEquals("http://h/win?p=2.5", (unit.createAdapter() as InterstitialAdImpl).billingUrl)
        YandexBiddingAd(8, MediationInfo(), "R", "http://e").run {
            response = BidResponse(JSONObject(won))
            handleBidResult(BidResult(true, 1.0))
            // Type 8 has no agent branch. handleBidResult records the exception text in
            // errorMessage instead of throwing, and it does the same when the response lacks the
            // bid fields.
            assertTrue(errorMessage!!.contains("NoWhenBranchMatched"))
            response = BidResponse(JSONObject())
            handleBidResult(BidResult(true, 1.0))
            assertTrue(errorMessage!!.contains("NullPointerException"))
        }
    }

    @Test
    fun adapterCreatesAgentForEachType() {
        // One agent per AdType value, in declaration order, each built from a config with id R.
        val agents = AdType.values().map { YandexAdapter().createAgent(it, JSONObject().put("id", "R")) }
        assertEquals(listOf(1, 2), agents.subList(1, 3).map { (it as InterstitialAdImpl).kind })
        // By index the agents are: a banner, interstitial kinds 1 and 2, the native loader, and
        // null for the last type.
        assertTrue(agents[0] is YandexBannerAd && agents[3] is YandexNativeAdLoader && agents[4] == null)
    }
}
