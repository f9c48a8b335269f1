/*
 * Robolectric tests for AdShowController that run full-screen shows through AdUnitController units
 * built from JSON, with FakeAdapter agents and a Rec that records callbacks as strings. Each test
 * starts from resetSdk and a fresh manager, so the static current show, last show time and show
 * limiter start cleared. A show starts with show(activity) and finishes only once the main looper
 * is idled, after which the recorded events are checked.
 */
package com.velvovik.internal.content

import ads.*
import android.content.Context
import android.net.ConnectivityManager
import com.velvovik.internal.ConfigData
import com.velvovik.internal.impl.*
import com.velvovik.internal.mediation.AdUnitController
import com.velvovik.internal.services.Services
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdShowControllerTest {
    private lateinit var fake: FakeAdapter
    private lateinit var m: SdkInitController
    private val act by lazy { activity() }
    private val rec = Rec()

    @Before
    fun setUp() {
        fake = resetSdk()
        m = manager("asc")
    }

    /**
     * Attaches the shared manager and loads at once, so when the fake adapter fills, nextAgent()
     * already returns a ready agent.
     */
    private fun unit(type: AdType, json: String = UNITS) =
        AdUnitController(type, ConfigData(JSONObject(json)), null, null).also { it.manager = m; it.load() }

    /**
     * Only the last event is checked, since earlier shows in the same test leave their events in
     * rec.
     */
    private fun fails(expect: String, json: String = UNITS) {
        AdShowController(unit(AdType.Interstitial, json), rec).show(act)
        idle()
        assertEquals(expect, rec.ev.last())
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS.AI").any { text in it.msg }

    @Test
    fun showReachesListenerThroughAgent() {
        val u = unit(AdType.Interstitial)
        val agent = u.nextAgent()!!
        AdShowController(u, rec).show(act)
        // While the show runs, the static current holds this controller, and its agent is the one
        // the unit handed out first.
        assertSame(agent, AdShowController.current!!.currentAgent)
        idle()
        assertNull(AdShowController.current)
        // Closing the ad pushes the show limiter into the future.
        assertTrue(Services.showLimiter!!.until > System.currentTimeMillis())
        // The shown agent is consumed, and the unit has already loaded another.
        assertNotSame(agent, u.nextAgent()) // dropped, and the next one loaded
        // Rewarded with nothing ready goes to the manager's interstitial unit.
        m.interstitialUnit = unit(AdType.Interstitial)
        AdShowController(unit(AdType.Rewarded, "{}"), rec).show(act)
        idle()
        // rec collects both shows, so six counts the first show's events plus those of the
        // fallback show.
        assertEquals(6, rec.ev.size)
    }

    @Test
    fun visibleAdWindowAndFailureCodes() {
        Services.analytics.mode = 0x10
        val shown = AdShowController(unit(AdType.Interstitial), Rec())
        // A start 5000 ms ago still counts as on screen, so the next show fails; moving it back
        // another 5001 ms makes that ad stale, and the new show runs to closed.
        shown.showStartTime = System.currentTimeMillis() - 5000
        AdShowController.current = shown
        fails("failed:Another ad already displayed")
        assertTrue(logged("CAS_Fail") && logged("Displayed:"))
        shown.showStartTime -= 5001
        fails("closed")
        Services.contextService.paused = true
        fails("failed:Application paused")
        Services.contextService.paused = false
        // An empty config has no units, which is reported as an invalid configuration.
        fails("failed:Invalid configuration", "{}")
        fake.fill = false
        fails("failed:No fill")
        assertTrue(logged("NoFill"))
        // With no active network, the next show fails on connectivity.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        fails("failed:No internet connection")
    }

    @Test
    fun showErrorAndStaleClose() {
        fake.failShow = true
        val u = unit(AdType.Interstitial)
        val agent = u.nextAgent()!!
        val show = AdShowController(u, rec)
        show.show(act)
        idle()
        // A throwing showAd leaves the agent with an error time in the future.
        assertTrue(show.flags == 3 && agent.errorUntil > System.currentTimeMillis())
        assertEquals(listOf("failed:No fill"), rec.ev) // the retry finds no other agent
        show.handleClosed(agent) // no longer current: ignored
        ShadowLog.clear()
        show.reportShowFailure(0, null) // code 0 is silent
        assertFalse(logged("Show Failed"))
        // The code-0 failure still reaches the listener as a second event, while the ignored close
        // adds none.
        assertEquals(2, rec.ev.size)
    }

    /**
     * Revenue info for an interstitial from the network named AdMob, with the given unit id,
     * accuracy and value.
     */
    private fun rev(id: String, accuracy: Int, value: Double): AdInfo =
        AdRevenueInfo(AdType.Interstitial, "AdMob", id, null, accuracy, value)

    @Test
    fun revenueInfo() {
        val info = rev("ca-app-pub-1/2", 0, 0.0025)
        // The slashed id reports DSPExchange with empty version info, while a plain id gets a
        // version string.
        assertEquals(listOf("DSPExchange", "", "24.0.0"), listOf(info.network, info.versionInfo, rev("x", 0, 0.0).versionInfo))
        // With accuracy 2, the cpm reads 0 whatever the value.
        assertEquals(0.0, rev("x", 2, 1.0).cpm, 0.0)
        Services.analytics.mode = 0x200
        Services.analytics.revenueRatio = 0.8f
        // A value of 0.0025 at a ratio of 0.8 gives a cpm of 0.0025 × 1000 × 0.8 = 2.0.
        assertEquals(2.0, rev("x", 0, 0.0025).cpm, 1e-9)
        Services.analytics.revenueRatio = 1f
        Services.lifetimeRevenue = 2500000
        // A lifetimeRevenue of 2500000 reads back as 2.5, which is a scale of one million.
        assertEquals(2.5, info.lifetimeRevenue, 1e-9)
    }
}
