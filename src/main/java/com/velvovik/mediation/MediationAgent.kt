/*
 * Base for one network placement's ad as it loads and shows. Subclasses load in requestAd or
 * onRequestMainThread and report back through onAdLoaded or onAdFailedToLoad, which update status
 * and tell the owning MediationController. Show events go to the AdShowBase set by
 * setContentListener. Main-thread work is routed through requestMainThread and destroyMainThread.
 */
package com.velvovik.mediation

import ads.AdType
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.content.AdRevenueInfo
import com.velvovik.internal.content.AdShowBase
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.TaskScheduler

typealias MediationAd = MediationAgent

abstract class MediationAgent(@JvmField val placementId: String) {
    @JvmField
    var network = ""
    @JvmField
    var adType = AdType.Banner
    @JvmField
    var cpm = 0.0
    @JvmField
    var priceAccuracy = 0
    @JvmField
    var creativeIdentifier: String? = null
    @JvmField
    var manager: MediationController? = null
    @JvmField
    var waitForPayments = false
    private var ctx: Context? = null
    /**
     * Falls back to the installed application context, which throws when none is installed.
     */
    var context: Context
        get() = ctx ?: Services.contextService.context
        set(value) {
            ctx = value
        }
    val identifier: String get() = placementId

    @JvmField
    var status = 0
    @JvmField
    var errorUntil = 0L
    internal var showListener: AdShowBase? = null

    abstract fun requestAd()

    open fun onRequestMainThread() {}

    fun requestMainThread() {
        val r = Runnable {
            try {
                onRequestMainThread()
            } catch (t: Throwable) {
                // Any throw from network code becomes a load failure with code 0 instead of
                // escaping to the caller.
                onAdFailedToLoad(t.toString(), 0)
            }
        }
        // Runs inline on the main thread; from any other thread it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else TaskScheduler.mainThread.post(0, r)
    }

    open fun disposeAd() {}

    fun destroyMainThread(target: Any?) {
        // A null target is ignored; otherwise teardown always waits for a main-thread post, even
        // when called from the main thread.
        target ?: return
        TaskScheduler.mainThread.post(0) { onDestroyMainThread(target) }
    }

    /**
     * Default teardown detaches a View from its parent ViewGroup; any other target needs an
     * override.
     */
    open fun onDestroyMainThread(target: Any) {
        ((target as? View)?.parent as? ViewGroup)?.removeView(target)
    }

    open fun onAdLoaded() {
        // A successful load clears any earlier failure code.
        status = 0
        manager?.onAgentLoaded(this)
    }

    fun onAdFailedToLoad(message: String?, code: Int) {
        status = code
        warning("Load failed ($code): $message")
        manager?.onAgentFailed(this)
    }

    fun onAdFailedToLoad(code: Int) = onAdFailedToLoad(null, code)

    fun onAdRevenuePaid(revenue: Double, accuracy: Int) = onRevenue(AdRevenueInfo(this, revenue, accuracy))

    fun onAdRevenuePaid() = onRevenue(AdRevenueInfo(this))

    // A banner or native ad has no show listener: its revenue counts under its ad type.
    private fun onRevenue(info: AdRevenueInfo) = showListener?.onRevenue(info) ?: Services.onAdRevenuePaid(info, adType.name)

    open fun showAd(activity: Activity) {
        // Subclasses that show fullscreen override this; the default throws.
        throw UnsupportedOperationException("Not a fullscreen ad")
    }

    fun onAdFailedToShow(error: Throwable) {
        showListener?.onShowFailed(this, error)
    }

    fun onAdShown() {
        showListener?.onShown(this)
    }

    fun onAdClicked() {
        showListener?.run { listener.onClicked() }
    }

    fun onAdCompleted() {
        // Bit 4 marks the show as completed on the listener; with no listener the event is
        // dropped.
        showListener?.let { it.flags = it.flags or 4 }
    }

    fun onAdClosed() {
        showListener?.handleClosed(this)
    }

    fun log(message: String, force: Boolean = false) {
        // force logs even when debug mode is off.
        if (force || Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", "[$network] $placementId: $message")
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "[$network] $placementId: $message")
    }

    // The controller skips this agent until the delay has passed.
    fun setErrorDelay(message: String, delaySeconds: Int, code: Int) {
        status = code
        // 1000L makes the product a Long: 30 seconds sets errorUntil 30000 ms past now, and large
        // delays cannot overflow Int.
        errorUntil = System.currentTimeMillis() + delaySeconds * 1000L
        warning(message)
    }

    fun setStatusCode(code: Int) {
        status = code
    }

    fun setContentListener(l: AdShowBase?) {
        showListener = l
    }
}
