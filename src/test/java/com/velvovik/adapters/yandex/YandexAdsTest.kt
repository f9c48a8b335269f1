/*
 * Robolectric tests for the adapter's banner and native agents and its utility helpers. They run
 * at xhdpi, density 2, so a 320 by 50 dp banner lays out at 640 by 100 pixels. The top-level
 * helpers are shared with the bidding test in the same package: controller builds an
 * AdUnitController from a JSON config, watch hooks a Rec recorder in as an agent's content
 * listener, idle runs main-looper work due in the next 50 ms, and server starts a local HTTP
 * server that records each request. Ad targeting lives in the global AdsSettings, so reset undoes
 * every test's changes.
 */
package com.velvovik.adapters.yandex

import ads.*
import ads.AdType
import android.os.Looper
import android.view.View
import android.widget.*
import com.sun.net.httpserver.HttpServer
import com.velvovik.internal.ConfigData
import com.velvovik.internal.content.AdShowController
import com.velvovik.internal.impl.Rec
import com.velvovik.internal.mediation.AdUnitController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.nativead.CASNativeView
import com.yandex.mobile.ads.banner.*
import com.yandex.mobile.ads.common.*
import com.yandex.mobile.ads.nativeads.*
import core.AdsSettings
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS

internal fun controller(type: AdType, json: String = "{}") = AdUnitController(type, ConfigData(JSONObject(json)), null, null)
/**
 * Wraps the recorder in an AdShowController for a fresh interstitial unit. The agent's callbacks
 * then land in rec.ev as strings such as revenue:2.5.
 */
internal fun watch(agent: MediationAgent) = Rec().also { agent.setContentListener(AdShowController(controller(AdType.Interstitial), it)) }
/**
 * Advances the main looper by 50 ms of virtual time, running posted callbacks and delayed work
 * that fall due within it.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))

// A local server answering [reply] and recording "path body".
internal fun server(hits: LinkedBlockingQueue<String>, reply: (String) -> String = { "" }) =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The root context matches every path. Port 0 lets the system pick a free port, which
        // tests read back through srv.address.port.
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // Each hit is the request URI with its query, a space, then the body. An empty GET is
            // therefore recorded as "/b?p=2.5 " with a trailing space.
            hits.add("${ex.requestURI} $body")
            val out = reply(body).toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.write(out)
            ex.close()
        }
        start()
    }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class YandexAdsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val params = YandexUtils.extraParams

    /**
     * Targeting is process-wide, so age, gender and keywords go back to their unset values after
     * every test.
     */
    @After
    fun reset() = AdsSettings.targeting.run { age = 0; gender = 0; keywords = null }

    @Test
    fun loadErrorsMapToMediationCodes() {
        val agent = YandexNativeAdLoader("R")
        // Each error code maps to a mediation status: 4 to 3, 2 to 6, 3 to 2 and 1 to 0.
        for ((code, want) in listOf(4 to 3, 2 to 6, 3 to 2, 1 to 0)) {
            YandexUtils.reportLoadError(agent, AdRequestError(code, "d$code"))
            assertEquals(want, agent.status)
        }
        val logs = ShadowLog.getLogsForTag("CAS.AI").joinToString { it.msg }
        // The log lines carry the mapped code in parentheses followed by the description. For code
        // 4 the line is expected to read "(3): null".
        assertTrue(logs.contains("(6): d2") && logs.contains("(0): d1") && logs.contains("(3): null"))
    }

    @Test
    fun impressionRevenueWithAndWithoutAmount() {
        val agent = YandexNativeAdLoader("R").apply { cpm = 1.0 }
        val rec = watch(agent)
        // 0.0025 USD becomes 2.5 (times 1000). A null, empty, empty-object or unparsable
        // impression falls back to cpm 1.0, and the unparsable one also logs its JSONException.
        listOf(ImpressionData("{\"revenueUSD\":0.0025}"), null, ImpressionData(""), ImpressionData("{}"), ImpressionData("oops"))
            .forEach { YandexUtils.reportRevenue(agent, it) }
        assertEquals(listOf(2.5, 1.0, 1.0, 1.0, 1.0).map { "revenue:$it" }, rec.ev)
        assertTrue(ShadowLog.getLogsForTag("CAS.AI").any { it.msg.contains("org.json.JSONException") })
    }

    @Test
    fun requestConfigCarriesTargeting() {
        // Age 30 is sent as the string "30" and gender 2 as female, beside the bidding signal SIG.
        AdsSettings.targeting.run { age = 30; gender = 2 }
        assertEquals(AdRequestConfiguration("R", "30", "female", null, "SIG", params), YandexUtils.createRequestConfig("R", "SIG"))
        AdsSettings.targeting.run { age = 0; gender = 3 }
        // With age 0, gender 3 and no signal, only the extra parameters remain.
        assertEquals(AdRequestConfiguration("R", parameters = params), YandexUtils.createRequestConfig("R", null))
    }

    @Test
    fun bannerLoadsWithTargetingAndDisposes() {
        AdsSettings.targeting.run { age = 25; gender = 1; keywords = setOf("news") }
        val units = controller(AdType.Banner)
        val ad = YandexBannerAd("R-M-1-1", null, null).apply { context = ctx; size = BannerSize(320, 50) }
        units.loadAgent(ad)
        // Loading runs through the controller; idle lets the posted load finish before the view is
        // read.
        idle()
        val view = ad.view as BannerAdView
        // The BannerAdSize keeps the dp size, while the layout params are in pixels, doubled at
        // xhdpi.
        assertEquals(listOf("R-M-1-1", BannerAdSize(320, 50, false), 640, 100), listOf(view.adUnitId, view.adSize, view.layoutParams.width, view.layoutParams.height))
        // Gender 1 becomes male, and the keyword set becomes a list.
        assertEquals(AdRequest("25", "male", null, listOf("news"), null, params), view.request)
        // A loaded agent is what the controller hands out next.
        assertSame(ad, units.nextAgent())
        // Age 0 and gender 3 stay out; the earlier view is replaced.
        AdsSettings.targeting.run { age = 0; gender = 3; keywords = null }
        ad.requestAd()
        val second = ad.view as BannerAdView
        assertEquals(AdRequest(parameters = params), second.request)
        FrameLayout(ctx).addView(second)
        // Disposing twice is allowed. After idle the view reference is gone and the view is
        // detached from its parent.
        ad.disposeAd()
        ad.disposeAd()
        idle()
        // The elvis chain is null only when both ad.view and second.parent are null.
        assertNull(ad.view ?: second.parent)
    }

    @Test
    fun bannerImpressionFiresBillingThenRevenue() {
        val hits = LinkedBlockingQueue<String>()
        val srv = server(hits)
        val ad = YandexBannerAd("R", null, "http://127.0.0.1:${srv.address.port}/b?p=2.5")
        val rec = watch(ad)
        // Revenue given as a string is parsed the same way, and the billing URL makes the
        // impression send a request to it.
        ad.onImpression(ImpressionData("{\"revenueUSD\":\"0.0025\"}"))
        assertEquals("/b?p=2.5 ", hits.poll(5000, MILLISECONDS))
        assertEquals(listOf("revenue:2.5"), rec.ev)
        // With no show listener, the impression counts in Services.
        val (depth, revenue) = Services.impressionDepth to Services.lifetimeRevenue
        // Built with no billing URL and no show listener, this impression goes to the global
        // counters. Depth rises by one, and lifetime revenue rises by 2500 for 0.0025 USD (times
        // one million).
        YandexBannerAd("R", null, null).onImpression(ImpressionData("{\"revenueUSD\":0.0025}"))
        assertEquals(listOf(depth + 1, revenue + 2500), listOf(Services.impressionDepth, Services.lifetimeRevenue))
        // With no billing URL, nothing reaches the server.
        assertNull(hits.poll(300, MILLISECONDS))
        srv.stop(0)
    }

    @Test
    fun nativeLoadsIntoTemplateView() {
        AdsSettings.targeting.gender = 2
        val units = controller(AdType.Native)
        val ad = YandexNativeAdLoader("R-M-3-3").apply { context = ctx }
        units.loadAgent(ad)
        idle()
        // The template CASNativeView holds the SDK's NativeAdView as its first child, and that
        // view holds the loaded ad.
        val nativeAd = ((ad.view as CASNativeView).getChildAt(0) as NativeAdView).ad!!
        assertEquals(NativeAdRequestConfiguration("R-M-3-3", true, null, "female"), nativeAd.request)
        // The binder maps asset names to the template's slots: title to the headline, domain to
        // the store view, sponsored to the advertiser and age to the ad label.
        assertTrue(nativeAd.binder!!.views["feedback"] is ImageView)
        (ad.view as CASNativeView).run { assertEquals(listOf(iconView, headlineView, bodyView, callToActionView, storeView, priceView,
            advertiserView, adLabelView, reviewCountView).map { it!! }, listOf("icon", "title", "body", "callToAction", "domain",
            "price", "sponsored", "age", "reviewCount").map { nativeAd.binder!!.views[it] }) }
        assertSame(ad, units.nextAgent())
        ad.disposeAd()
        assertNull(ad.view)
        // An empty ad unit id ends the request with status 6.
        YandexNativeAdLoader("").run { context = ctx; requestAd(); idle(); assertEquals(6, status) }
    }

    @Test
    fun nativeAssetsBindIntoTemplate() {
        val content = YandexNativeAd()
        // With no loaded ad and no video content, neither the feedback view nor the media view is
        // created.
        assertNull(content.createFeedbackView(ctx) ?: content.createMediaView(ctx))
        // Binding before a native ad is set throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) { content.bindAdView(CASNativeView(ctx)) }
        content.hasVideoContent = true
        val media = content.createMediaView(ctx) as MediaView
        val ad = NativeAd(NativeAdAssets(true, "Warn"))
        content.nativeAd = ad
        // The feedback view is a centered ImageView with 30 by 40 layout params.
        val fb = content.createFeedbackView(ctx) as ImageView
        assertEquals(listOf(ImageView.ScaleType.FIT_CENTER, 30, 40), listOf(fb.scaleType, fb.layoutParams.width, fb.layoutParams.height))
        val view = CASNativeView(ctx).apply {
            headlineView = TextView(ctx).also { addView(it) }
            // This text equals the assets' warning, so the view binds as warning and body stays
            // unbound.
            bodyView = TextView(ctx).apply { text = "Warn" }.also { addView(it) }
            mediaView = FrameLayout(ctx).apply { addView(media) }.also { addView(it) }
            adChoicesView = FrameLayout(ctx).apply { addView(fb) }.also { addView(it) }
        }
        content.bindAdView(view)
        val nativeView = view.getChildAt(0) as NativeAdView
        assertEquals(View.VISIBLE, nativeView.visibility)
        val b = ad.binder!!.views
        assertEquals(listOf(view.headlineView, view.bodyView, null, media, fb), listOf(b["title"], b["warning"], b["body"], b["media"], b["feedback"]))
        // releaseAd drops the native ad reference.
        content.releaseAd()
        assertNull(content.nativeAd)
        // Assets built with false and null produce no feedback view.
        assertNull(YandexNativeAd().apply { nativeAd = NativeAd(NativeAdAssets(false, null)) }.createFeedbackView(ctx))
    }
}
