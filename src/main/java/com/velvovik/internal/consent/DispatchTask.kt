/*
 * Routes one Runnable to many small actions chosen by taskId, so a caller can post work together
 * with a target and an argument. Each branch casts target and arg to the types it needs, and a
 * mismatch throws ClassCastException when the task runs. Ids 0 to 7 drive consent display, ad show
 * failures, ad showing, app open setup, load failures, integration events, adapter init results
 * and load callbacks. Ids 8 to 28 forward to static helpers. Any other id takes the final branch.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.ApplicationExitInfo
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.RelativeLayout

import ads.AdType
import ads.ConsentFlowState
import ads.LoadError
import com.velvovik.internal.content.AdShowController
import com.velvovik.internal.impl.AppOpenAdManager
import com.velvovik.internal.integration.IntegrationController
import com.velvovik.internal.integration.IntegrationEvent
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AdapterTask
import com.velvovik.mediation.MediationAd
import com.velvovik.mediation.MediationAdapter
import com.velvovik.plugin.flutter.appopen.LoadCallback
import com.velvovik.plugin.flutter.bridge.manager.MediationManagerMethodHandler
import com.velvovik.sdk.base.TaskScheduler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiBanner
import com.inmobi.media.A7
import com.inmobi.media.E0_2
import com.inmobi.media.H5_2
import com.inmobi.media.M5_2
import com.inmobi.media.N4_2
import com.inmobi.media.N5_2
import com.inmobi.media.N8
import com.inmobi.media.O0_2
import com.inmobi.media.P1_2
import com.inmobi.media.Pa
import com.inmobi.media.Q6
import com.inmobi.media.R1_2
import com.inmobi.media.R5_2
import com.inmobi.media.Rc
import com.inmobi.media.Sa
import com.inmobi.media.U9
import com.inmobi.media.V0_2
import com.inmobi.media.V1_2
import com.inmobi.media.V9
import com.inmobi.media.Xb
import com.inmobi.media.b8
import com.inmobi.media.e8
import com.inmobi.media.f1_2
import com.inmobi.media.h2_2
import com.inmobi.media.k2_2
import com.inmobi.media.k_2
import com.inmobi.media.l7
import com.inmobi.media.m6_2
import com.inmobi.media.m8
import com.inmobi.media.nc
import com.inmobi.media.q1_2
import com.inmobi.media.rc
import consentflow.ConsentManager
import events.BannerEvent
import events.ViewEvent
import util.ContextFlags

import org.json.JSONObject

class DispatchTask(val taskId: Int, val target: Any?, val arg: Any?) : Runnable {
    override fun run() {
        when (taskId) {
            // Shows the consent flow with dismissible false and forceShow true, the same argument
            // order ShowConsentFlowTask uses.
            0 -> (
                    target as ConsentManager).show(
                    arg as ConsentFlowState, false, true
            )

            // The agent is read once so that the failure report and the release both refer to the
            // same agent.
            1 -> (target as AdShowController).let {
                val error = arg as Throwable
                val agent = it.currentAgent
                it.handler.onShowFailed(agent, error)
                it.release(agent)
            }

            2 -> (target as MediationAd).let {
                val activity = arg as Activity
                // An exception from showAd is reported through onAdFailedToShow instead of
                // escaping into the scheduler.
                try {
                    it.showAd(activity)
                } catch (e: Throwable) {
                    it.onAdFailedToShow(e)
                }
            }

            3 -> {
                val context = target as Context
                val appOpenAd = arg as AppOpenAdManager
                // Uses the same init-bit check as ShowConsentFlowTask, so services exist before
                // the context service is read below.
                if ((Services.initFlags and 1) != 1) {
                    Services.initialize(Services.wrapContext(context))
                }

                ContextFlags.enable(ContextFlags.from(Services.contextService.context), 64)
                // Without an adapter registered as "AdMob", the app open manager receives
                // LoadError(6) instead.
                val adapter = Services.adapters.findAdapter("AdMob")
                if (adapter != null) {
                    adapter.initialize(appOpenAd)
                } else {
                    Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Google Ads adapter not integrated")
                    appOpenAd.notifyLoadFailed(LoadError(6))
                }
            }

            4 -> (target as LoadCallback).onAdFailedToLoad(arg as LoadError)
            5 -> (target as IntegrationController).handle(arg as IntegrationEvent)
            // A null arg means success and resets the status. isInitialized is checked in every
            // case. If it is still false, for example after a null error, status is set to 52, the
            // logic-error message is stored and a retry is scheduled in 30 seconds. Listeners are
            // notified in every case, and initListener is cleared only when there is no error.
            6 -> (target as MediationAdapter).let {
                val error = arg as String?
                val network = it.networkName
                if (error == null) {
                    if (Services.debugMode) {
                        Log.println(Log.DEBUG, "CAS.AI", "Initialization [$network] Successes")
                    }
                    it.statusCode = 0
                    it.errorMessage = null
                }
                if (!it.isInitialized()) {
                    val message = error ?: "Adapter logic error. Override isInitialized is wrong!"
                    Log.println(Log.ERROR, "CAS.AI", "Initialization [$network] $message")
                    it.statusCode = 52
                    it.errorMessage = message
                    TaskScheduler.schedule(30000, AdapterTask(2, it))
                }
                it.notifyInitListeners()
                if (error == null) {
                    it.initListener = null
                }
            }
            // Only interstitial and rewarded types have callbacks. Any other ad type is ignored.
            7 -> {
                val adType = target as AdType
                val handler = arg as MediationManagerMethodHandler
                when (adType) {
                    AdType.Interstitial -> handler.interstitialCallback.onAdLoaded()
                    AdType.Rewarded -> handler.rewardedCallback.onAdLoaded()
                    else -> Unit
                }
            }
            // From here on, each id passes its cast target and argument to a static helper, with
            // no other logic in this class.
            8 -> InMobiBanner.a(target as InMobiBanner, arg as BannerEvent)
            9 -> A7.a(target, arg as A7)
            10 -> E0_2.a(target as Context, arg as E0_2)
            11 -> E0_2.a(target as E0_2, arg as JSONObject)
            12 -> E0_2.a(target as E0_2, arg as Xb)
            13 -> H5_2.a(target as H5_2, arg as m8)
            14 -> M5_2.a(target as M5_2, arg as R1_2)
            15 -> N8.a(target as b8, arg as e8)
            16 -> O0_2.a(target as O0_2, arg as ApplicationExitInfo)
            17 -> Pa.a(target as Pa, arg as Sa)
            18 -> Q6.a(target as P1_2, arg as Q6)
            19 -> R5_2.a(target as LinkedHashMap<*, *>, arg as N5_2)
            20 -> V0_2.a(target as Context, arg as V0_2)
            21 -> V9.a(target as ViewEvent, arg as U9)
            22 -> f1_2.b(target as k_2, arg as String)
            23 -> h2_2.a(target as V1_2, arg as N4_2)
            24 -> k2_2.a(target as k2_2, arg as ViewGroup)
            25 -> l7.a(target as l7, arg as Rc)
            26 -> m6_2.a(target as m6_2, arg as Context)
            27 -> nc.a(target as nc, arg)
            28 -> q1_2.a(target as q1_2, arg as RelativeLayout)

            else -> rc.a(target as rc, arg as AdMetaInfo)
        }
    }
}
