/*
 * Loads and shows an app-open ad through a mediation adapter and passes adapter events on to a
 * LoadCallback and a ContentCallback. load only posts a dispatch task. Once the adapter is ready,
 * onMediationInitialized resolves the ad unit ID, creates the MediationAppOpen and posts a load
 * task for it. show checks the shared show limiter before delegating to mediationAd. Paid revenue
 * is rewrapped in AdRevenueInfo and sent to both Services and the content callback.
 */
package com.velvovik.internal.impl

import ads.AdBase
import ads.AdContentListener
import ads.AdInfo
import ads.LoadError
import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.ManagedAd
import com.velvovik.internal.consent.DispatchTask
import com.velvovik.internal.content.AdRevenueInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAppOpen
import com.velvovik.mediation.MediationCallback
import com.velvovik.plugin.flutter.appopen.ContentCallback
import com.velvovik.plugin.flutter.appopen.LoadCallback
import com.velvovik.sdk.base.TaskScheduler
import config.PrefsHolder
import logging.LogUtils
import request.ConfigRequest
import strings.StringFormatter
import tasks.MediationLoadTask
import text.TextChecks
import util.AdUtils

class AppOpenAdManager(
    val managerId: String
) : AdBase(), MediationCallback, AdContentListener, ManagedAd {

    var mediationAd: MediationAppOpen? = null
    /**
     * Holds the context from load until onMediationInitialized, which reads it and then clears it.
     */
    var context: Context? = null
    var loadCallback: LoadCallback? = null
    var contentCallback: ContentCallback? = null

    fun load(context: Context) {
        TaskScheduler.dispatcher.post(0, DispatchTask(3, context, this))
    }

    fun show(activity: Activity) {
        // The shared show limiter holds shows until ten seconds past a fullscreen ad's close.
        if (System.currentTimeMillis() < (Services.showLimiter?.until ?: 0)) contentCallback?.onShowFailed(AdUtils.errorOf(2001))
        else if (mediationAd?.show(activity) != true) contentCallback?.onShowFailed(AdUtils.errorOf(1001))
    }

    fun notifyLoadFailed(error: LoadError) {
        // loadCallback is cleared before posting, so each callback hears of a failure at most
        // once.
        loadCallback?.let {
            loadCallback = null
            TaskScheduler.dispatcher.post(0, DispatchTask(4, it, error))
        }
    }

    override fun onAdRevenuePaid(ad: AdInfo) {
        // The adapter's per-thousand cpm becomes a per-impression value. AdRevenueInfo may then
        // apply the revenue ratio and remap the network.
        val cpm = ad.cpm / 1000.0
        val priceAccuracy = ad.priceAccuracy
        val revenueInfo = AdRevenueInfo(
            ad.adType,
            ad.network,
            ad.identifier,
            ad.creativeIdentifier,
            priceAccuracy,
            cpm
        )
        Services.onAdRevenuePaid(revenueInfo, "AppOpen")
        (contentCallback as? AdContentListener)?.onAdRevenuePaid(revenueInfo)
    }

    override fun onClicked() {
        contentCallback?.onClicked()
    }

    override fun onClosed() {
        contentCallback?.onClosed()
    }

    override fun onComplete() {
    }

    override fun onMediationInitialized(adapter: MediationAdapter) {
        val context = context ?: Services.contextService.context
        this.context = null
        val initController = Services.managers[managerId]?.get()
        // The fixed ID is used for the "demo" manager, or when a controller exists while ads are
        // blocked. Without a controller, the saved config is read first and the bundled config
        // second. Otherwise the controller's settings supply the ID.
        val unitId: String? = if (managerId != "demo"
            && (initController == null || !Services.isAdBlocked())
        ) {
            if (initController == null) {
                val request = ConfigRequest(managerId)
                val requestId = AdUtils.requestId(request)
                val unitConfig = PrefsHolder.readSaved(context, requestId)
                    ?: PrefsHolder.readBundled(context, requestId)
                unitConfig?.adUnitId
            } else {
                initController.settings.adUnitId
            }
        } else {
            "ca-app-pub-3940256099942544/9257395921"
        }
        // The ID must be non-empty and contain '/'; otherwise the load fails with LoadError(6).
        if (unitId.isNullOrEmpty() || !TextChecks.hasChar(unitId, '/')) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: " + StringFormatter.concat("Invalid AdUnit ID ", unitId))
            return notifyLoadFailed(LoadError(6))
        }
        if (!adapter.isInitialized) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Adapter initialization failed")
            return notifyLoadFailed(LoadError(0))
        }
        val mediationAd = adapter.initAppOpenAd(unitId, this)
        if (mediationAd == null) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Adapter not supported required format")
            return notifyLoadFailed(LoadError(0))
        }
        if (Services.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "AppOpenAd: Adapter initialized")
        }
        // Stored before the load task is posted, so a later show call can reach it.
        this.mediationAd = mediationAd
        TaskScheduler.dispatcher.post(
            0,
            MediationLoadTask(11, this, mediationAd, context)
        )
    }

    /**
     * The adapter's message is only logged; the callback receives the generic errorOf(0).
     */
    override fun onShowFailed(message: String?) {
        LogUtils.log(Log.ERROR, "AppOpenAd", message)
        contentCallback?.onShowFailed(AdUtils.errorOf(0))
    }

    override fun onShown(ad: AdInfo) {
        contentCallback?.onShown(ad)
    }

    override fun logName(): String {
        throw NullPointerException()
    }
}
