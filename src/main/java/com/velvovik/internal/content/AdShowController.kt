/*
 * Runs one attempt to show a fullscreen ad for a MediationController. show finds an activity and
 * refuses when another show is recent or the app is paused. It then tries, in this order: a ready
 * agent, an IntegrationAd while ads are blocked, a redirect of Rewarded to the interstitial unit,
 * and a LastPageAd. If none applies, it reports why nothing could show. tryShow stores this
 * instance in the companion's shared current and posts a dispatch task. The agent later calls
 * handleClosed or handleShowError, which act only while this instance is still current. Both clear
 * state through reset and end in finishShow.
 */
package com.velvovik.internal.content

import ads.AdContentListener
import ads.AdType
import android.app.Activity
import android.util.Log
import android.os.Bundle
import androidx.appcompat.widget.I1_2
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher
import com.velvovik.internal.consent.DispatchTask
import com.velvovik.internal.integration.IntegrationAd
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.PendingTask
import com.velvovik.sdk.base.TaskScheduler
import core.AppState
import events.AdEventReporter
import logging.LogUtils
import logging.Logger
import results.ShowResult
import util.AdUtils
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

class AdShowController(
    controller: MediationController,
    listener: AdContentListener
) : AdShowBase(controller, listener) {

    /**
     * Set by tryShow and cleared by reset. A later show call reads it to name the network in its
     * Displayed failure.
     */
    var currentAgent: MediationAgent? = null
    /**
     * Compared by the next show request to decide whether this show has gone stale.
     */
    var showStartTime = 0L
    val pendingTasks = PlatformDispatcher(3)

    override fun handleClosed(agent: MediationAgent) {
        if (this != current) {
            return
        }
        // AppOpenAdManager.show refuses to show until this moment, ten seconds after the close.
        Services.showLimiter?.until = System.currentTimeMillis() + 10000
        if (controller.adType == AdType.Interstitial) {
            lastShowTime.set(System.currentTimeMillis())
        }
        reset()
        val showResult = ShowResult.instance

        // Completed is reported only when flag bit 4 is set or the ad is an interstitial. Closed
        // is reported in every case.
        if ((flags and 4) == 4 || controller.adType == AdType.Interstitial) {
            agent.log("Completed")
            AdEventReporter(listener).report(1, showResult)
        }
        agent.log("Closed")
        logEvent("Closed", agent)
        AdEventReporter(listener).report(2, showResult)
        finishShow(agent)
    }

    override fun handleShowError(agent: MediationAgent, error: Throwable) {
        flags = 3
        if (this != current) {
            return
        }

        agent.warning("Show failed: $error")
        agent.setErrorDelay(error.message.toString(), 30, -1)
        reset()
        logEvent("Fail:$error", agent)

        if (error is Exception) {
            controller.handleError(agent, error)
        }
        finishShow(agent)
        // The retry runs on a fresh controller with the same retryCount. Because it passes no
        // activity, it uses the activity saved in activityHolder and the next agent from
        // nextAgent.
        AdShowController(controller, listener).apply {
            retryCount = this@AdShowController.retryCount
            show(null)
        }
    }

    /**
     * A code of 0 skips the debug log. The analytics event is sent only when analyticsErrorMsg is
     * non-null and bit 0x10 of the analytics mode is set.
     */
    fun reportShowFailure(code: Int, analyticsErrorMsg: String?) {
        val message = AdUtils.errorOf(code)
        if (code != 0 && Services.debugMode) {
            LogUtils.log(Log.DEBUG, controller.logTag(), "Show Failed: $message")
        }

        AdEventReporter(listener).report(3, message)

        analyticsErrorMsg?.let {
            val analytics = Services.analytics
            val adName = controller.adType.name
            if ((analytics.mode and 0x10) == 16) {
                val bundle = Bundle()
                bundle.putString("ad", adName)
                bundle.putString("action", "ShowSkipped")
                bundle.putString("msg", it)
                analytics.sendEvent(bundle, "CAS_Fail")
            }
        }
    }

    var retryCount: Int = 0

    fun show(activity: Activity?) {
        val manager = controller.manager
        if (manager == null) {
            return
        }
        val activityHolder = controller.activityHolder
        // An explicit activity is saved as a weak reference so that later show(null) retries can
        // reach it. Without any activity, the call reports NoContext and stops.
        val adActivity = if (activity != null) {
            activityHolder.activityRef = WeakReference(activity)
            activity
        } else {
            (activityHolder.activityRef?.get() as? Activity)
                ?: run {
                    Services.contextService.activityOrNull
                        ?: run {
                            Logger.print(Log.ERROR, controller.logTag(), ": Activity to present ads are lost")
                            reportShowFailure(0, "NoContext")
                            return
                        }
                }
        }
        showStartTime = System.currentTimeMillis()

        // Another ad is still visible: reject within 10 seconds, otherwise drop the stale one
        current?.let { src ->
            val timeOffset = showStartTime - src.showStartTime
            // Suppose the earlier show started at 1000 ms. A request at 8000 gives an offset of
            // 7000 and is rejected with 2002. A request at 12000 gives 11000: the stale show
            // reports a code-0 failure to its own listener, and this request continues.
            if (timeOffset <= 10000) {
                reportShowFailure(2002, "Displayed:${src.currentAgent?.network}")
                return
            } else {
                LogUtils.log(Log.ERROR, controller.logTag(), "Visible ads skipped after timeout: $timeOffset")
                src.reportShowFailure(0, null)
            }
        }
        if (Services.isAppPaused()) {
            reportShowFailure(2003, "AppPaused")
            return
        }
        // A ready agent takes precedence over every fallback below.
        controller.nextAgent()?.let {
            tryShow(it, adActivity)
            return
        }

        val settings = controller.settings

        if (Services.isAdBlocked()) {
            val applicationContext = adActivity.applicationContext
            val widget = I1_2(applicationContext, manager)
            val request = Bundle()
            tryShow(
                IntegrationAd(widget, settings, request),
                adActivity
            )
            return
        }
        // Only an explicit false for wasInterstitialAvailable blocks the redirect, so null counts
        // as available. The new controller keeps this listener, so the rewarded caller still
        // receives the results.
        if (controller.adType == AdType.Rewarded && AppState.instance.wasInterstitialAvailable != false) {
            if (Services.debugMode) {
                Logger.print(Log.DEBUG, controller.logTag(), ": Ad not ready. But impression redirected to Interstitial Ad")
            }
            AdShowController(
                controller = manager.interstitialUnit,
                listener = listener
            ).apply {
                retryCount = this@AdShowController.retryCount
                show(adActivity)
            }
            return
        }
        manager.calendar?.let {
            val request = Bundle()
            tryShow(
                LastPageAd(it, settings, request),
                adActivity
            )
            return
        }
        // No candidate was found, so the reason is classified. Offline gives 2. No units and no
        // bid units gives 6. Every waterfall unit already requested, with no bid in flight and no
        // active bidding job, gives NoFill. Any other case reports Loading, and both of these use
        // 1001.
        reset()

        if (!Services.connection.isOnline()) {
            reportShowFailure(2, "NoNet")
        } else {
            val units = settings.units
            val bidding = controller.bidding
            if (units.isEmpty() && bidding.bidUnits.isEmpty()) {
                reportShowFailure(6, "NoConfig")
            } else if (settings.requestIndex >= units.size && bidding.currentRequest == null && !bidding.requestJob.isActive) {
                reportShowFailure(1001, "NoFill")
            } else {
                reportShowFailure(1001, "Loading")
            }
        }
        finishShow(null)
    }

    fun tryShow(agent: MediationAgent, activity: Activity) {
        // In lifecycle state 5, the controller state is set to 3. finishShow skips its state reset
        // and finish while that lifecycle state holds.
        if (AppState.instance.lifecycleState() == 5) {
            controller.state = 3
        }

        current = this
        currentAgent = agent
        logEvent("TryShow", agent)
        agent.log("Try show", true)
        agent.setStatusCode(0)
        agent.setContentListener(this)
        TaskScheduler.dispatcher.post(retryCount, DispatchTask(2, agent, activity))
    }

    /**
     * current and showTimeoutTask live in the companion, so clearing them affects every
     * controller, not just this one.
     */
    fun reset() {
        current = null
        currentAgent = null
        showTimeoutTask?.cancel()
        showTimeoutTask = null
        AdUtils.cancelAll(pendingTasks)
    }

    fun finishShow(agent: MediationAgent?) {
        agent?.let {
            AdUtils.acknowledge(it)
            it.manager?.onAgentFinished(it)
        }

        if (AppState.instance.lifecycleState() != 5) {
            // A controller state of 4 is kept; any other state returns to 0 before finish.
            if (controller.state != 4) {
                controller.state = 0
            }
            controller.finish()
        }
    }

    /**
     * Shared by all controllers, so only one show is tracked at a time. lastShowTime is set when
     * an interstitial closes.
     */
    companion object {
        @JvmField
        val lastShowTime = AtomicLong(0L)

        @JvmField
        var current: AdShowController? = null

        @JvmField
        var showTimeoutTask: PendingTask? = null
    }
}
