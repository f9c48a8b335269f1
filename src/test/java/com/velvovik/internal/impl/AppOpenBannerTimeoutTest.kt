/*
 * Robolectric tests for app-open ads, banner load results and request timeouts, reusing the reset,
 * manager and looper helpers from SdkInitControllerTest. App-open loads report through the
 * LoadCallback into loads, and app-open shows report through a Rec, while banner listeners append
 * to ev. The banner tests first run BannerLoadTask directly to see how a loaded or failed result
 * is applied to the view, then load end to end through a manager. TimeoutTask is checked against
 * the Dispatcher handler it posts to.
 */
package com.velvovik.internal.impl

import ads.*
import android.view.View
import com.velvovik.adapters.admob.AdMobAppOpen
import com.velvovik.internal.ConfigData
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.services.Services
import com.velvovik.mediation.*
import com.velvovik.plugin.flutter.appopen.LoadCallback
import com.velvovik.sdk.base.Dispatcher
import config.PrefsHolder
import core.BannerView
import global.SdkState
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * A RequestUnit that runs the given action when a request begins and counts its timeouts.
 */
class ReqUnit(val begin: () -> Unit = {}) : RequestUnit() {
    var timeouts = 0
    override fun beginRequest() = begin()
    override fun onRequestTimeout() { timeouts++ }
}

@RunWith(RobolectricTestRunner::class)
class AppOpenBannerTimeoutTest {
    private val loads = ArrayList<String>()
    private val cb = object : LoadCallback {
        override fun onAdFailedToLoad(error: LoadError) { loads += "failed:${error.code}" }
        override fun onAdLoaded() { loads += "loaded" }
    }

    @Before
    fun setUp() {
        resetSdk()
    }

    private val ev = ArrayList<String>()
    private fun banner(id: String) = BannerAdView(app, manager(id), BannerSize(300, 250)).apply {
        adListener = object : AdViewListener {
            // Throws after recording, so the test can check that the load task still finishes its
            // own work when the listener fails.
            override fun onAdViewLoaded(view: BannerView) { ev += "loaded"; error("listener") }
            override fun onAdViewFailed(view: BannerView, error: LoadError) { ev += "failed:${error.code}" }
        }
    }

    private fun appOpen(id: String) = AppOpenAdManager(id).also { it.loadCallback = cb }

    @Test
    fun appOpenLoadsThroughAdMob() {
        val ad = appOpen("demo")
        val ev = Rec().also { ad.contentCallback = it }.ev
        // Showing before any load fails with no fill, which is the first expected event below.
        ad.show(activity())
        ad.context = app
        ad.load(app)
        waitFor { loads.isNotEmpty() }
        assertEquals("ca-app-pub-3940256099942544/9257395921", (ad.mediationAd as AdMobAppOpen).unitId)
        // Once the load has finished, the manager no longer holds the context.
        assertNull(ad.context)
        val depth = Services.impressionDepth
        val revenue = Services.lifetimeRevenue
        ad.show(activity())
        idle()
        // The revenue event's cpm of 2.5 is 0.0025 per impression, and 0.0025 on the million scale
        // of lifetimeRevenue is 2500.
        assertTrue(depth + 1 == Services.impressionDepth && revenue + 2500 == Services.lifetimeRevenue)
        Services.showLimiter!!.until = System.currentTimeMillis() + 10000 // as an interstitial's close sets it
        ad.show(activity())
        // Outside a running show, this failure is reported as an internal error, and onComplete
        // adds no event.
        ad.onShowFailed("x")
        ad.onComplete()
        assertEquals(listOf("failed:No fill", "shown", "revenue:2.5", "closed", "failed:Interval between impressions not yet passed", "failed:Internal error"), ev)
        // A saved slash-free unit id fails once with code 6.
        PrefsHolder.save(app, "cas_config_saved", """{"adUnitId":"abc"}""")
        val bad = appOpen("saved")
        bad.onMediationInitialized(Services.adapters.findAdapter("AdMob")!!)
        bad.notifyLoadFailed(LoadError(0))
        idle()
        appOpen("demo").onMediationInitialized(object : MediationAdapter("Off") {})
        idle()
        assertEquals(listOf("loaded", "failed:6", "failed:0"), loads)
    }

    @Test
    fun bannerResultApplied() {
        val banner = banner("b")
        // A task with no ad and no error reports nothing to the listener.
        BannerLoadTask(banner).run()
        val old = BannerContent("K").apply { holder.view = View(app) }
        val new = BannerContent("K").apply { flags = 3; holder.view = View(app) }
        banner.currentAd = old
        // Marks a load in flight and an error pending, and a successful result clears both.
        banner.loading.set(true)
        banner.pendingError = true
        BannerLoadTask(banner, pendingAd = new).run()
        // The new content replaces the old one, the old view is detached, and the new flags become
        // 1.
        assertTrue(banner.currentAd === new && old.holder.view == null && new.flags == 1)
        assertFalse(banner.loading.get() || banner.pendingError)
        assertSame(banner, new.holder.view!!.parent) // afterLoad ran after the throwing listener
        val request = BannerContent("R").apply { holder.view = View(app) }
        // A failed result still drops the view of the content it carries and reports code 1001.
        BannerLoadTask(banner, request, LoadError(1001)).run()
        assertNull(request.holder.view)
        assertEquals(listOf("loaded", "failed:1001"), ev)
        // A banner that is not attached holds the notified error instead of sending it, so ev
        // gains no code 2 event.
        BannerLoadTask(banner, error = LoadError(2), notifyError = true).run()
        assertTrue(banner.pendingError) // delivered once attached
    }

    @Test
    fun bannerLoadsThroughManager() {
        val b = banner("demo")
        // With a 5 second interval, idling the main looper for 5 seconds below makes the banner
        // refresh.
        SdkState.settings.bannerInterval = 5
        b.load()
        waitFor { ev.isNotEmpty() }
        val agent = b.currentAd!!.key as MediationBannerAgent
        // The agent's view is placed as the banner's first child and keeps the banner's size.
        assertTrue(agent.view === b.getChildAt(0) && agent.size == b.size)
        // The refresh uses the rebuilt controller: a failing unit ends in no fill.
        b.manager.applyRemoteConfig(ConfigData(JSONObject("""{"Banner":[{"network":"Yandex","id":""}]}""")), "x")
        // drain lets the new config reach the handler thread before the refresh timer fires.
        drain()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitFor { b.pendingError }
        // Attaching the banner to an activity delivers the pending failure as code 1001.
        activity().setContentView(b)
        idle()
        assertEquals(listOf("loaded", "failed:1001"), ev)
    }

    @Test
    fun timeoutTasks() {
        val unit = ReqUnit()
        val watch = TimeoutTask()
        watch.startRequest(unit)
        // startRequest posts the task on Dispatcher.handler and marks it active.
        assertTrue(Dispatcher.handler.hasCallbacks(watch) && watch.isActive)
        assertFalse(watch.isCurrentUnit(ReqUnit()))
        watch.run()
        // Running the task directly counts one timeout on the unit and clears target.
        assertTrue(unit.timeouts == 1 && watch.target == null)
        val selfCancel = TimeoutTask()
        selfCancel.startRequest(ReqUnit { selfCancel.cancel() })
        // Cancelling from inside beginRequest leaves no callback posted.
        assertFalse(Dispatcher.handler.hasCallbacks(selfCancel))
        var runs = 0
        // Built with an action and the UI handler, the task starts active, runs its action once,
        // and does nothing on a second run.
        val weak = TimeoutTask({ runs++ }, Dispatcher.uiHandler)
        assertTrue(weak.isActive)
        weak.run()
        weak.run()
        assertEquals(1, runs)
        assertFalse(weak.isActive)
        val f = HandlerThreadFactory()
        // Each factory numbers its threads from 1.
        assertEquals(listOf("CASHandler-1", "CASHandler-2"), List(2) { f.newThread {}.name })
    }
}
