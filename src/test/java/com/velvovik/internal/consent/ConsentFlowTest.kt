/*
 * Tests the consent flow: showing the consent dialog, applying a choice from stored privacy keys,
 * the step lifecycle and its retries, resolving an activity, and the numbered DispatchTask cases.
 * All of these work on process-wide state in Services and its consentManager. setUp therefore
 * clears the manager's step, platform type, status and progress flag, reinitializes Services on
 * the test activity and zeroes initFlags. Reports travel over a loopback: two channels named cas
 * share one MessageDispatcher. The first records every call it receives into calls, and the second
 * carries the ConsentFlowMethodHandler through which the listener with id f1 reports.
 */
package com.velvovik.internal.consent

import ads.AdType
import ads.ConsentFlow
import ads.LoadError
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import channels.MethodCall
import channels.StandardMessageCodecHolder
import com.inmobi.media.E0_2
import com.velvovik.adapters.exchange.rendering.sdk.NamedMethodChannel
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher
import com.velvovik.internal.ConfigData
import com.velvovik.internal.content.AdShowController
import com.velvovik.internal.impl.*
import com.velvovik.internal.integration.IntegrationController
import com.velvovik.internal.integration.IntegrationEvent
import com.velvovik.internal.mediation.AdUnitController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationCallback
import com.velvovik.plugin.flutter.appopen.LoadCallback
import com.velvovik.plugin.flutter.bridge.ConsentFlowMethodHandler
import com.velvovik.plugin.flutter.bridge.manager.MediationManagerMethodHandler
import engine.MessageDispatcher
import flutterbridge.ConsentFlowListener
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import prefs.PrefsHolder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    private val m = Services.consentManager
    private val act = activity()
    private val calls = ArrayList<MethodCall>()
    private lateinit var handler: ConsentFlowMethodHandler
    private lateinit var listener: ConsentFlowListener

    /**
     * shown counts the two hooks in different units, 1 per dialog and 10 per activity-ready call.
     * So 11 means each ran once, and 21 means the ready hook ran a second time.
     */
    class Step : ConsentFlowStep() {
        var shown = 0
        override fun showConsentDialog() { shown++ }
        override fun onActivityReady() { shown += 10 }
    }

    @Before fun setUp() {
        m.currentStep = null; m.platformType = 0; m.status = 0; m.inProgress = false
        Services.initialize(Services.wrapContext(act)); Services.initFlags = 0
        val d = MessageDispatcher()
        // This receiving end records each call and answers every one with success(null).
        NamedMethodChannel(PlatformDispatcher(d, 0), "cas", StandardMessageCodecHolder.INSTANCE)
            .setMethodCallHandler { c, r -> calls.add(c); r.success(null) }
        handler = ConsentFlowMethodHandler(NamedMethodChannel(PlatformDispatcher(d, 0), "cas", StandardMessageCodecHolder.INSTANCE))
        listener = ConsentFlowListener(handler, "f1")
    }

    /**
     * Clicks a dialog button, then runs the posted work the click triggers.
     */
    private fun click(button: Int) { ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle() }
    /**
     * The saved privacy choices are read from this shared preferences file.
     */
    private fun file() = act.getSharedPreferences("com.cleversolutions.ads.file", 0)
    /**
     * Matches a whole log message exactly.
     */
    private fun logged(msg: String) = ShadowLog.getLogsForTag("CAS.AI").any { it.msg == msg }

    @Test fun showOnRequestFallsBackToSimpleDialogAndAutomaticFlowForces() {
        // createBottomSheet throws here, and the step the task shows is a SimpleConsentFlowStep.
        assertThrows(ClassNotFoundException::class.java) { createBottomSheet(act) }
        ShowConsentFlowTask(act, ConsentFlow(true, listener), true, false).run()
        // Running the task sets bit 1 of Services.initFlags.
        assertEquals(1, Services.initFlags and 1)
        assertTrue(m.currentStep is SimpleConsentFlowStep)
        // Accepting clears the step and sets status 3. It stores 1 and 2 as the gdpr and ccpa
        // choices and reports onDismiss with status 3.
        click(BUTTON_POSITIVE)
        assertNull(m.currentStep)
        assertEquals(3, m.status)
        assertFalse(m.inProgress)
        assertEquals(listOf(1, 2), listOf(file().getInt("privacy_gdpr", 0), file().getInt("privacy_ccpa", 0)))
        assertEquals("onDismiss", calls.single().method)
        assertEquals(mapOf("id" to "f1", "status" to 3), calls.single().arguments)
        // Answered and not forced: only reported.
        ShowConsentFlowTask(act, ConsentFlow(true, listener), true, false).run(); idle()
        // With consent already answered and the flow not forced, no step starts and the result is
        // only reported, which makes a second call.
        assertNull(m.currentStep)
        assertEquals(2, calls.size)
        // A manager's flow is shown by consentFlowMode 1, and forced.
        manager("c1", ConsentFlow(true, listener)).applyRemoteConfig(ConfigData(JSONObject("{consentFlowMode:1}")), "c"); idle()
        // consentFlowMode 1 showed the dialog again even though consent was already answered.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        click(BUTTON_NEGATIVE)
        // Declining swaps the stored values to gdpr 2 and ccpa 1 and still reports status 3.
        assertEquals(listOf(2, 1), listOf(file().getInt("privacy_gdpr", 0), file().getInt("privacy_ccpa", 0)))
        assertEquals(mapOf("id" to "f1", "status" to 3), calls.last().arguments)
        // Services started afresh read the decline back over the server's flags; display mode 0 only reports.
        Services.initFlags = 0; Services.consentData.personalized = 0
        // Even with server consentFlags 3, personalized is read back as 2 from the saved decline.
        // Mode 0 then reports status 4 without showing a dialog.
        manager("c2", ConsentFlow(true, listener)).applyRemoteConfig(ConfigData(JSONObject("{consentFlags:3,consentFlowMode:0}")), "c"); idle()
        assertEquals(2, Services.consentData.personalized)
        assertEquals(mapOf("id" to "f1", "status" to 4), calls.last().arguments)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test fun applyChoiceReadsIabKeysAndResumesInit() {
        val iab = PrefsHolder.defaultPreferences()
        // These three stored keys are the input the update reads.
        iab.edit().putString("IABTCF_PurposeConsents", "1011").putString("IABUSPrivacy_String", "1YNN").putInt("IABTCF_gdprApplies", 1).commit()
        val p = Services.consentData
        // Status 3 with these keys gives personalized 1, ccpaState 2, and gdpr and tcfPurposes
        // both true. It also writes 1 and 2 to the file.
        ConsentUpdateTask(3, m, listener).run()
        assertEquals(listOf<Any?>(1, 2, true, true, 3), listOf(p.personalized, p.ccpaState, p.gdpr, p.tcfPurposes, m.status))
        assertEquals(listOf(1, 2), listOf(file().getInt("privacy_gdpr", 0), file().getInt("privacy_ccpa", 0)))
        // The update also resumes Services initialization, which finishes asynchronously.
        waitFor { Services.isInitialized() }
        // Status 12 keeps the earlier consent values and changes only the status.
        ConsentUpdateTask(12, m, listener).run()
        assertEquals(listOf<Any?>(1, 2, true, 12), listOf(p.personalized, p.ccpaState, p.gdpr, m.status))
        iab.edit().remove("IABTCF_gdprApplies").commit()
        // Without gdprApplies, status 4 clears personalized and ccpaState to 0 and gdpr to null,
        // and removes privacy_gdpr from the file.
        ConsentUpdateTask(4, m, listener).run()
        assertEquals(listOf<Any?>(0, 0, null, 4), listOf(p.personalized, p.ccpaState, p.gdpr, m.status))
        assertFalse(file().contains("privacy_gdpr"))
        // With a null listener the dismiss call fails inside the task; the NullPointerException is
        // caught and logged rather than thrown.
        ConsentUpdateTask(null, 3, m).run()
        assertTrue(logged("Consent Flow on dismiss listener error: java.lang.NullPointerException"))
    }

    @Test fun stepRunsFinishesAndRetriesOnlyWhenCurrent() {
        val s = Step().apply { activity = act; flowListener = listener; retryCount = 2; source = "s" }
        // While the step is not the manager's current step, run, finishStep and
        // fallbackToSimpleFlow change nothing.
        s.run(); s.finishStep(3); s.fallbackToSimpleFlow()
        assertEquals(listOf(0, 0, 0), listOf(s.shown, m.status, m.platformType))
        m.currentStep = s
        // Once the step is current, one run before isReady is set and one run after it add up to
        // 11, so each hook ran once.
        s.run(); s.isReady = true; s.run()
        assertEquals(11, s.shown)
        // finishStep(11) with retries left uses one, leaving 1, and schedules a rerun.
        s.finishStep(11)
        assertEquals(1, s.retryCount)
        // The rerun is due after exactly 1000 ms: nothing has run at 999 ms, and at 1000 ms the
        // ready hook takes shown to 21.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(11, s.shown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(21, s.shown)
        // finishStep(12) drops the activity but keeps the step current.
        s.finishStep(12)
        assertNull(s.activity)
        assertSame(s, m.currentStep)
        // With no retries left, finishStep(11) sets status 11, clears the current step and drops
        // the listener.
        s.retryCount = 0; s.finishStep(11)
        assertEquals(11, m.status)
        assertNull(m.currentStep)
        assertNull(s.flowListener)
        // Fallback copies the settings into a simple step and runs it; a simple step completes with 10.
        m.currentStep = s
        s.retryCount = 2; s.isDismissed = true
        // Fallback sets platformType to 1 and copies source, retryCount and isDismissed into a new
        // SimpleConsentFlowStep with isReady false. It makes that step current and shows its
        // dialog.
        s.fallbackToSimpleFlow()
        val simple = m.currentStep as SimpleConsentFlowStep
        assertEquals(listOf<Any?>(1, "s", 2, true, false), listOf(m.platformType, simple.source, simple.retryCount, simple.isDismissed, simple.isReady))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // A simple step that falls back again finishes with status 10.
        simple.fallbackToSimpleFlow()
        assertEquals(10, m.status)
    }

    @Test fun resolveActivityRejectsUnusableActivities() {
        val s = Step().apply { keepActivity = false }
        m.currentStep = s
        // With the step current, resolveActivity finds the test activity and stores it in
        // s.activity.
        assertSame(act, s.resolveActivity())
        assertSame(act, s.activity)
        // A destroyed activity is refused: the result is null, the status is 12 and a log line is
        // written.
        s.activity = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()
        assertNull(s.resolveActivity())
        assertEquals(12, m.status)
        assertTrue(logged("Consent Flow: Activity is destroyed"))
        m.status = 0; m.currentStep = s
        // Services built on the application context give no activity, again with status 12.
        Services.initialize(Services.wrapContext(act.application))
        assertNull(s.resolveActivity())
        assertEquals(12, m.status)
    }

    @Test fun dispatchRoutesEachTaskId() {
        // One adapter is taken out of the registry so the app open load fails. It is put back
        // right after idle, before any assertion can fail.
        val admob = Services.adapters.adapters.remove("AdMob")!!
        var error: LoadError? = null
        val appOpen = AppOpenAdManager("m").apply {
            loadCallback = object : LoadCallback {
                override fun onAdFailedToLoad(e: LoadError) { error = e }
                override fun onAdLoaded() {}
            }
        }
        DispatchTask(3, act, appOpen).run(); idle()
        Services.adapters.adapters["AdMob"] = admob
        // Task 3 loads the app open ad, reports error code 6 and sets bit 64 of ad_types in the
        // preferences file.
        assertEquals(6, error!!.code)
        assertEquals(64, file().getInt("ad_types", 0) and 64)

        // Task 5 logs the integration event.
        DispatchTask(5, IntegrationController(), IntegrationEvent("e1")).run()
        assertTrue(logged("Integration event: e1"))

        var notified = 0
        val cb = object : MediationCallback { override fun onMediationInitialized(adapter: MediationAdapter) { notified++ } }
        val failing = object : MediationAdapter("AdMob") {}.apply { initListener = cb }
        // Task 6 with an error message sets statusCode 52 and stores the message. It notifies the
        // listener once and keeps it.
        DispatchTask(6, failing, "Timeout").run()
        assertEquals(listOf<Any?>(52, "Timeout", 1, cb), listOf(failing.statusCode, failing.errorMessage, notified, failing.initListener))
        assertTrue(logged("Initialization [AdMob] Timeout"))
        // Task 6 with no message, on an adapter that does not report itself initialized, records a
        // logic error message, and the listener count becomes 2.
        DispatchTask(6, failing, null).run()
        assertEquals("Adapter logic error. Override isInitialized is wrong!", failing.errorMessage)
        val ok = object : MediationAdapter("Ok") { override fun isInitialized() = true }.apply { statusCode = 52; initListener = cb }
        // An adapter that reports itself initialized gets statusCode 0 and no message. The
        // listener is notified a third time and then cleared.
        DispatchTask(6, ok, null).run()
        assertEquals(listOf<Any?>(0, null, 3, null), listOf(ok.statusCode, ok.errorMessage, notified, ok.initListener))

        val h = MediationManagerMethodHandler(handler)
        // Task 7 sends onAdLoaded with id rewarded for the rewarded type and nothing for the
        // banner type.
        DispatchTask(7, AdType.Rewarded, h).run()
        DispatchTask(7, AdType.Banner, h).run()
        assertEquals(listOf("onAdLoaded" to mapOf("id" to "rewarded")), calls.map { it.method to it.arguments })

        val e0 = E0_2(); val json = JSONObject()
        // Task 11 passes both arguments on, as the recorded pair shows. The same arguments under
        // id 29 fail with ClassCastException.
        DispatchTask(11, e0, json).run()
        assertEquals(listOf(e0, json), com.inmobi.media.last)
        assertThrows(ClassCastException::class.java) { DispatchTask(29, e0, json).run() }
    }

    @Test fun showFailureReachesTheShow() {
        val agent = object : MediationAgent("p") {
            override fun requestAd() {}
            override fun showAd(activity: Activity) {}
        }
        val show = AdShowController(AdUnitController(AdType.Interstitial, ConfigData(JSONObject()), null, null), Rec())
        // The show is started first, so task 1 has a show to fail.
        show.tryShow(agent, act); idle()
        // Task 1 delivers the exception to the show: flags become 3, the current show is cleared
        // and the agent's status is -1.
        DispatchTask(1, show, RuntimeException("y")).run()
        assertEquals(listOf<Any?>(3, null, -1), listOf(show.flags, AdShowController.current, agent.status))
    }
}
