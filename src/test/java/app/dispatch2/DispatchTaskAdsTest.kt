/*
 * Exercises DispatchTask's ad-related kinds under Robolectric. Each test picks a kind number, a
 * target and a payload, runs the task through go, and then checks what the target received. go
 * calls run() on the test thread, so work the task posts to the main looper runs only when idle()
 * drains it. For that reason, asserts that depend on posted callbacks come after idle(). The tests
 * share only the application context and lastCall, which the forwarding test clears before each
 * kind it checks.
 */
package app.dispatch2

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable as Img
import android.net.Uri
import android.os.*
import android.view.View
import android.webkit.*
import android.widget.*
import androidx.appcompat.app.f_2 as ResultHandler
import com.applovin.sdk.*
import com.google.android.gms.ads.*
import com.google.android.gms.ads.nativead.NativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.logger.IronSourceError
import com.mbridge.msdk.out.*
import com.velvovik.adapters.admob.*
import com.velvovik.adapters.exchange.rendering.mraid.handler.JsResultListener
import com.velvovik.adapters.exchange.rendering.video.*
import com.velvovik.adapters.exchange.rendering.views.webview.mraid.MraidJsInterface
import com.velvovik.adapters.inmobi.*
import com.velvovik.adapters.mintegral.MintegralNativeBannerAgent
import com.velvovik.mediation.MediationInfo
import com.yandex.mobile.ads.common.*
import com.yandex.mobile.ads.interstitial.*
import com.yandex.mobile.ads.rewarded.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DispatchTaskAdsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's paused main looper holds posted runnables until this drains them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Builds a task from kind k, target t and payload p and runs it on the calling thread, so
     * afterwards only its synchronous effects are visible.
     */
    private fun go(k: Int, t: Any?, p: Any?) = DispatchTask(k, t, p).run()

    @Test fun networkForwarding() {
        var got: Any? = null
        RewardedAdLoader(ctx).run {
            setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) { got = ad }
                override fun onAdFailedToLoad(error: AdRequestError) {}
            })
            // Kind 12 starts a load for unit R-1 on this loader, and the listener set above
            // receives the loaded ad. The assert below casts that ad to RewardedAd even though the
            // listener is typed for interstitials.
            go(12, this, AdRequestConfiguration("R-1"))
        }
        // Kind 11 takes no target or payload. The loaded ad is checked after idle() so that
        // callbacks posted during the load have run.
        go(11, null, null)
        idle()
        assertEquals("R-1", (got as RewardedAd).adUnitId)
        val err = IronSourceError()
        // Kind 13 hands the payload error to the native ad's callback. assertSame checks that it
        // is the same object, not an equal one.
        go(13, LevelPlayNativeAd { _, e -> got = e }, err)
        assertSame(err, got)
        // Kinds 15 through 20 run with null target and payload, and each must leave lastCall as a
        // two-element list of nulls. lastCall is cleared first so a stale value from the previous
        // kind cannot pass the check.
        for (k in 15..20) {
            lastCall = null
            go(k, null, null)
            assertEquals(listOf(null, null), lastCall)
        }
    }

    @Test fun adMobNativeMapping() {
        val agent = AdMobNativeAgent("u")
        // A 1200 x 628 image gives the aspect ratio 1200 / 628 ≈ 1.9108 that is asserted below.
        val media = Img().apply { setSize(1200, 628) }
        val icon = Img()
        val u = Uri.EMPTY
        // The second image has neither a drawable nor a URI. The mapped media fields equal the
        // first image, so this entry must not change the result.
        val ad = NativeAd(ResponseInfo("resp-1"), "Shoes", "Great shoes", "Install", NativeAd.Image(icon, u), 4.5,
            "Acme", "Google Play", "$1.99", null, listOf(NativeAd.Image(media, u), NativeAd.Image(null, null)))
        val pl = AdMobPaidEventListener(agent)
        // Kind 21 copies the native ad's fields into the agent's AdMobNativeContent and sets the
        // paid-event listener on the ad itself.
        go(21, ad, pl)
        assertSame(pl, ad.onPaidEventListener)
        assertEquals("resp-1", agent.creativeIdentifier)
        (agent.nativeContent as AdMobNativeContent).run {
            // The ad's response id becomes the creative identifier. adLabel comes out as the fixed
            // text Ad, and videoHeightHint is 0 when there is no video.
            assertEquals(listOf(ad, "Shoes", "Great shoes", "Install", icon, u, 4.5, "Acme", "Google Play", "$1.99", "Ad", media, u, false, 0),
                listOf(nativeAd, headline, body, callToAction, this.icon, iconUri, starRating, advertiser, store, price, adLabel,
                    mediaImage, mediaImageUri, hasVideoContent, videoHeightHint))
            assertEquals(1.9108f, mediaAspectRatio, 1e-4f)
        }
        val main = Img()
        // With media content present, the ratio, the video flag and the main image come from it
        // instead of the image list. Video content sets videoHeightHint to 120 and leaves
        // mediaImageUri null.
        go(21, NativeAd(null, mediaContent = MediaContent(1.777f, true, main)), pl)
        (agent.nativeContent as AdMobNativeContent).run {
            assertEquals(listOf(1.777f, true, main, null, 120), listOf(mediaAspectRatio, hasVideoContent, mediaImage, mediaImageUri, videoHeightHint))
        }
        // With no images and no media content, the ratio falls to 0 and both media fields are
        // null.
        go(21, NativeAd(null), pl)
        (agent.nativeContent as AdMobNativeContent).run { assertEquals(listOf(0f, null, null), listOf(mediaAspectRatio, mediaImage, mediaImageUri)) }
        // Join: AdMob's native path.
        val a2 = AdMobAdapter().createAgent(ads.AdType.Native, JSONObject().put("id", "ca-app-pub-1/2"))!!
        a2.context = ctx
        a2.requestAd()
        // The request completes through main-looper callbacks, so idle() must run before the
        // content and creative identifier exist.
        idle()
        assertTrue(a2.nativeContent is AdMobNativeContent && a2.creativeIdentifier != null)
    }

    @Test fun mraidJsResult() {
        val got = mutableListOf<Any>()
        val f = ResultHandler(object : JsResultListener {
            override fun onJsResult(value: String) { got += value }
            override fun onJsError(error: Exception) { got += error }
        })
        // Kind 22 reads the value string from the message's data bundle and passes it to
        // onJsResult.
        go(22, f, Message.obtain().apply { data.putString("value", "{\"width\":320}") })
        // A message without a value makes the listener receive a NullPointerException through
        // onJsError. Nothing is thrown into the test.
        go(22, f, Message.obtain())
        assertEquals("{\"width\":320}", got[0])
        assertTrue(got[1] is NullPointerException)
    }

    @Test fun vastCutOff() {
        var ended = 0
        val player = VideoPlayerView(ctx) { ended++ }
        val view = VideoCreativeView(ctx).apply { this.player = player }
        // The video lasts 30000 ms and the VAST limit is 15000 ms.
        val tracker = VastDurationTracker(30000, 15000)
        player.video.seekTo(15200)
        // At 15200 ms the player is past the 15000 ms limit, so kind 23 ends playback once (ended
        // becomes 1), records 15200 and logs the cut-off message.
        go(23, tracker, view)
        assertEquals("1 15200", "$ended ${tracker.lastPosition}")
        assertEquals("VAST duration reached, video interrupted. VAST duration:15000 ms, Video duration: 30000 ms",
            ShadowLog.getLogsForTag(VideoCreativeView::class.java.name).single().msg)
        player.video.seekTo(0)
        // From position 0, lastPosition becomes 30000, the video duration, and ended stays at 1.
        go(23, tracker, view)
        assertEquals(30000, tracker.lastPosition)
        // A VAST duration of -1 disables the cut-off. Neither position 15000 nor a missing player
        // ends playback, and lastPosition keeps 15000.
        val off = VastDurationTracker(30000, -1)
        player.video.seekTo(15000)
        go(23, off, view)
        view.player = null
        go(23, off, view)
        assertEquals("1 15000", "$ended ${off.lastPosition}")
    }

    /**
     * 540 x 960 dp at xhdpi (2x) is 1080 x 1920 px, so every pixel value below is halved into the
     * dp values MRAID receives.
     */
    @Config(qualifiers = "w540dp-h960dp-xhdpi")
    @Test fun mraidMetricsAndQueue() {
        val js = mutableListOf<String>()
        val web = object : WebView(ctx) {
            override fun evaluateJavascript(s: String, cb: ValueCallback<String>?) { js += s }
        }
        // Content frame: y 112, 1080 x 1808.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = View(act)
        val def = View(act)
        act.setContentView(FrameLayout(act).apply {
            addView(ad, FrameLayout.LayoutParams(640, 100).apply { topMargin = 88 })
            // A left margin of 220 px gives x = 110 dp, so the default position is 110, 100 while
            // the current position is 0, 100.
            addView(def, FrameLayout.LayoutParams(640, 100).apply { topMargin = 88; leftMargin = 220 })
        })
        val m = MraidJsInterface(ad, def, web)
        val ran = mutableListOf<Int>()
        // Two updates queued before idle both run, in the order they were queued.
        m.update { ran += 0 }
        m.update { ran += 1 }
        idle()
        assertEquals(listOf(0, 1), ran)
        // Max size keeps the full width but uses the frame's 1808 px height, halved to 904. Screen
        // size uses the whole 960 dp.
        assertEquals(listOf("mraid.setScreenSize(540, 960);", "mraid.setMaxSize(540, 904);", "mraid.setCurrentPosition(0, 100, 320, 50);",
            "mraid.setDefaultPosition(110, 100, 320, 50);", "mraid.onSizeChange(320, 50);"), js.take(5))
        val r = Rect()
        // Kind 25 writes the ad view's size in pixels, 640 x 100, into the given rect.
        go(25, m, r)
        assertEquals(listOf(640, 100), listOf(r.width(), r.height()))
        // Kind 26 passes the state string to onStateChange in quotes.
        go(26, m, "expanded")
        assertEquals("mraid.onStateChange('expanded');", js.last())
        // Without a context the screen size falls back to 0, 0. It is fifth from the end because
        // the same five calls follow each update.
        MraidJsInterface(ad, def, web).apply { context = null }.update(null)
        idle()
        assertEquals("mraid.setScreenSize(0, 0);", js[js.size - 5])
    }

    @Test fun inMobiBidFailure() {
        val bidder = InMobiBidder("p", 1, MediationInfo(), InMobiBiddingStarter(""))
        go(27, bidder, ctx)
        // The bid fails on another thread, so this polls up to 500 times at 10 ms, about 5 s, for
        // errorMessage to be set.
        repeat(500) { if (bidder.errorMessage == null) Thread.sleep(10) }
        // With an empty app id the exception's text becomes the message, and errorCode stays 0.
        assertEquals(listOf("java.lang.IllegalStateException: no app id", 0), listOf(bidder.errorMessage, bidder.errorCode))
    }

    @Test fun mintegralNativeView() {
        val a = Campaign("A")
        val agent = MintegralNativeBannerAgent("123").apply { context = ctx; nativeHandler = MBNativeHandler("123") }
        // Kind 29 renders the first campaign's text into a TextView, clears the native handler and
        // keeps a view builder.
        go(29, listOf(a, Campaign("B")), agent)
        assertEquals("A", (agent.view as TextView).text)
        assertTrue(agent.nativeHandler == null && agent.viewBuilder != null)
        val none = MintegralNativeBannerAgent("1").apply { context = ctx; adView = View(ctx) }
        // An agent with no native handler drops its existing adView and creates no view builder.
        go(29, listOf(a), none)
        assertEquals(listOf(null, null), listOf(none.adView, none.viewBuilder))
    }
}
