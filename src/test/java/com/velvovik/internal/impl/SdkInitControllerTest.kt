/*
 * Shared fixtures and Robolectric tests for SdkInitController. FakeAdapter and Rec let tests
 * script ad loads and record callbacks, resetSdk clears the static show state and registers the
 * fake adapter, and manager builds a controller and waits until its init has settled. Work is
 * split between the main looper, which idle runs, and Dispatcher.handler's thread, which drain
 * flushes, so tests call drain after anything that posts there and before they assert. The tests
 * cover init with and without listeners, remote config, eCPM merging, show rules and queued work.
 */
package com.velvovik.internal.impl

import ads.*
import android.app.Activity
import android.os.Looper
import com.velvovik.internal.ConfigData
import com.velvovik.internal.content.AdShowController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.plugin.flutter.appopen.ContentCallback
import com.velvovik.sdk.base.Dispatcher
import global.SdkState
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import session.SessionInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Adapter registered under Test: fill decides whether requests load or fail with code 3, and
 * failShow makes showAd throw.
 */
class FakeAdapter : MediationAdapter("Test") {
    var fill = true
    var failShow = false

    override fun createAgent(type: AdType, unit: JSONObject) = object : MediationAgent(unit.getString("id")) {
        override fun requestAd() = if (fill) onAdLoaded() else onAdFailedToLoad("none", 3)
        override fun showAd(activity: Activity) {
            if (failShow) error("boom")
            // Shows and closes at once, so a whole show finishes inside a single call.
            onAdShown()
            onAdClosed()
        }
    }
}

/**
 * Records callbacks as short strings in ev; clicks are left out, and revenue records the cpm.
 */
class Rec(val ev: MutableList<String> = ArrayList()) : ContentCallback {
    override fun onShown(ad: AdInfo) { ev += "shown" }
    override fun onShowFailed(message: String?) { ev += "failed:$message" }
    override fun onClicked() {}
    override fun onComplete() { ev += "complete" }
    override fun onClosed() { ev += "closed" }
    override fun onAdRevenuePaid(ad: AdInfo) { ev += "revenue:${ad.cpm}" }
}

val app get() = RuntimeEnvironment.getApplication()

/**
 * Builds and fully sets up a new activity on every call.
 */
fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Checks cond for up to 5 seconds, running the main looper between checks with a 5 ms sleep so
 * that work posted from other threads can land, and throws "timed out" when time runs out.
 */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(5)
    }
}

// Runs what is queued on the manager's handler thread.
fun drain() {
    val done = CountDownLatch(1)
    // This post is queued after everything already on the handler, so its countdown marks that
    // earlier work as done; the wait gives up without an error after 5 seconds.
    Dispatcher.handler.post { done.countDown() }
    done.await(5, TimeUnit.SECONDS)
    // Main-looper posts made by that work run next.
    idle()
}

/**
 * Puts the static show state back to nothing: no current show, no last show time, an expired
 * limiter and a zero interstitial interval, so one test cannot block the shows of the next.
 */
fun resetSdk(): FakeAdapter {
    Services.initialize(Services.wrapContext(app))
    Services.debugMode = true
    Services.analytics.mode = 4
    SdkState.settings.interstitialInterval = 0
    AdShowController.current = null
    AdShowController.lastShowTime.set(0)
    Services.showLimiter!!.until = 0
    // The new fake replaces any adapter already registered under Test.
    return FakeAdapter().also { Services.adapters.adapters["Test"] = it }
}

/**
 * One Test-network unit each for interstitial and rewarded.
 */
const val UNITS = """{"Interstitial":[{"network":"Test","id":"i1"}],"Rewarded":[{"network":"Test","id":"r1"}]}"""

// A manager whose init found no config.
fun manager(id: String, flow: ConsentFlow? = null, listener: InitListener? = null): SdkInitController {
    val m = SdkInitController(ManagerBuilder(app, id, 6, listener).apply { consentFlow = flow })
    // configKey is set once init finishes, and the queued handler work is drained after it.
    waitFor { m.configKey != null }
    drain()
    return m
}

@RunWith(RobolectricTestRunner::class)
class SdkInitControllerTest {
    @Before
    fun setUp() {
        resetSdk()
    }

    @Test
    fun createInitLoadAndShowDemo() {
        var info: SessionInfo? = null
        val l = InitListener { info = it }
        val m = SdkInitController(ManagerBuilder(app, "demo", 6, l))
        // The constructor keeps the enabled types from the builder and registers the manager in
        // SdkState and, by id, in Services.managers.
        assertTrue(m.enabledTypes == 6 && m.rewardedUnit.manager === m && SdkState.manager === m)
        // The listener waits as the pending callback until init calls back.
        assertTrue(Services.managers["demo"]!!.get() === m && m.pendingCallback.first === l)
        waitFor { info != null }
        // The bundled demo config loads and shows both types through the Yandex adapter.
        m.refresh()
        waitFor { m.isInterstitialReady() && m.rewardedUnit.nextAgent() != null }
        val rec = Rec()
        m.showInterstitialAd(activity(), rec)
        waitFor { "closed" in rec.ev }
        m.showRewardedAd(activity(), rec)
        waitFor { rec.ev.size == 8 }
        // Each type gives shown, revenue 0.0, complete and closed, in that order.
        assertEquals(List(2) { listOf("shown", "revenue:0.0", "complete", "closed") }.flatten(), rec.ev)
        var failed: SessionInfo? = null
        // An id with no config fails init and reports Connection failed in the session hash.
        assertFalse(manager("none") { failed = it }.initialized)
        assertEquals("Connection failed", failed!!.hash)
        // Without a listener, nothing is pending.
        assertNull(manager("quiet").pendingCallback.first)
    }

    @Test
    fun applyRemoteConfig() {
        val m = manager("remote")
        val privacy = Services.consentData
        // 0 leaves personalization unset so that the config fills it, while ccpa state 2 is
        // already set and survives.
        privacy.personalized = 0
        privacy.ccpaState = 2
        val cfg = ConfigData(JSONObject("""{"countryCode":"US","samplingPercent":30,"consentFlags":15,
            "ipAddress":"2001:db8::1","bannerRefreshSeconds":45}"""))
        m.applyRemoteConfig(cfg, "h1")
        val net = Services.networkInfo
        // US is stored as its three-letter code, and the IPv6 address is kept.
        assertEquals(listOf("USA", "2001:db8::1"), listOf(net.countryIso3Code, net.ipv6Address))
        // A samplingPercent of 30 gives a sample rate of 1 − 0.30 = 0.7.
        assertEquals(0.7f, Services.analytics.sampleRate, 1e-6f)
        assertEquals(listOf(1, 2), listOf(privacy.personalized, privacy.ccpaState)) // a set value wins
        // bannerRefreshSeconds sets bannerInterval to 45 and turns on bit 1 of remoteOverrides.
        assertEquals(listOf(45, 1), SdkState.settings.run { listOf(bannerInterval, remoteOverrides and 1) })
        m.applyRemoteConfig(ConfigData(JSONObject("""{"countryCode":"DE"}""")), "h1")
        // With the same hash h1, the DE config is ignored and settings stay the first config.
        assertSame(cfg, m.settings)
        m.applyRemoteConfig(ConfigData(JSONObject("""{"countryCode":"ZZ","samplingPercent":150}""")), "h2")
        // Under the new hash h2, the unknown country clears the code, while samplingPercent 150 is
        // out of range and leaves the rate at 0.7.
        assertNull(net.countryIso3Code)
        assertEquals(0.7f, Services.analytics.sampleRate, 1e-6f)
        drain()
        // Applying config completes init on the handler thread.
        assertTrue(m.initialized)
    }

    @Test
    fun initCompleteKeepsHigherEcpm() {
        val m = manager("ecpm")
        val admob = Services.adapters.findAdapter("AdMob")!!
        val yandex = Services.adapters.findAdapter("Yandex")!!
        admob.adTypeECPM[1] = 1.5f
        yandex.adTypeECPM[1] = 0f
        val nets = """"networks":[{"id":"AdMob","settings":{"k":1}},{"id":"Nope"},{"id":"Yandex"}]"""
        // The eCPM array lines up with networks by index, so 0.8 goes to AdMob, 3 goes to Nope,
        // which has no adapter, and Yandex gets nothing.
        m.applyRemoteConfig(ConfigData(JSONObject("{$nets,\"interstitialEcpm\":[0.8,3]}")), "e1")
        drain()
        // 0.8 < 1.5 is kept; the array is shorter than the networks.
        assertEquals(listOf(1.5f, 0f), listOf(admob.adTypeECPM[1], yandex.adTypeECPM[1]))
        // AdMob's settings object reaches the adapter, and the network's pending data is then
        // cleared.
        assertTrue(admob.remoteSettings is JSONObject)
        assertNull(m.settings.networks[0].pendingData)
        m.applyRemoteConfig(ConfigData(JSONObject("{$nets,\"interstitialEcpm\":[2.0]}")), "e2")
        drain()
        // 2.0 is above 1.5, so it replaces it.
        assertEquals(2.0f, admob.adTypeECPM[1])
    }

    @Test
    fun showRulesAndReadiness() {
        val m = manager("show")
        m.applyRemoteConfig(ConfigData(JSONObject(UNITS)), "u")
        drain()
        m.loadInterstitial()
        drain()
        m.applyRemoteConfig(ConfigData(JSONObject(UNITS)), "u2") // a new config keeps the loaded ad
        drain()
        assertTrue(m.isRewardedAdReady()) // the interstitial stands in
        SdkState.settings.allowInterstitialAsRewarded = false
        assertFalse(m.isRewardedAdReady())
        SdkState.settings.allowInterstitialAsRewarded = null
        val rec = Rec()
        // A show just now, with an interval of 10, leaves the interstitial not ready and makes the
        // next show fail on the interval.
        AdShowController.lastShowTime.set(System.currentTimeMillis())
        SdkState.settings.interstitialInterval = 10
        assertFalse(m.isInterstitialReady())
        m.showInterstitialAd(null, rec)
        // With enabledTypes 4 the interstitial is refused as disabled, and with 2 the rewarded is.
        m.enabledTypes = 4
        m.showInterstitialAd(null, rec)
        m.enabledTypes = 2
        m.showRewardedAd(null, rec)
        assertFalse(m.isRewardedAdReady())
        assertEquals(listOf("failed:Interval between impressions not yet passed", "failed:Ad type disabled",
            "failed:Ad type disabled"), rec.ev)
    }

    @Test
    fun queuedWorkAndSessionInfo() {
        val m = manager("queue")
        // Disabling rewarded takes enabledTypes from 6 to 2 once the queue has run.
        m.setEnabled(AdType.Rewarded, false)
        val cb = Rec()
        // Queued on the handler thread, so it takes effect only after drain.
        m.enqueueCallback(cb)
        drain()
        assertTrue(m.enabledTypes == 2 && m.getAdCallbacks().first === cb)
        Services.consentData.personalized = 0
        Services.consentManager.status = 3
        Services.consentData.policyRegion = "ccpa"
        // No personalization, consent status 3 and the ccpa region make the session restricted;
        // personalization 1 lifts the restriction.
        assertTrue(m.createSessionInfo().restricted)
        Services.consentData.personalized = 1
        assertFalse(m.createSessionInfo().restricted)
        // release removes the id from Services.managers once the handler thread has run it.
        m.release()
        drain()
        assertNull(Services.managers["queue"])
    }
}
