/*
 * A process-wide store of SDK state: flags, privacy choices, revenue totals, network details, and
 * the current context and activity. initialize stores a ContextService, hooks it to the
 * Application's activity callbacks, loads saved privacy choices and sets bit 1 of initFlags.
 * initTask later sets bit 2, and only that bit makes isInitialized true. Manager code calls
 * rescheduleIfNeeded to move its work onto the scheduler's handler thread. Ad agents report paid
 * revenue into the synchronized onAdRevenuePaid.
 */
package com.velvovik.internal.services

import ads.AdInfo
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.velvovik.internal.impl.SdkInitController
import com.velvovik.sdk.base.TaskScheduler
import consentflow.ConsentManager
import core.AdapterRegistry
import util.ContextFlags
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

typealias SdkServices = Services

object Services {
    /**
     * Controllers by string key, held weakly so this map never keeps a collected controller alive;
     * a reference taken from it can read null.
     */
    @JvmField
    val managers: MutableMap<String, WeakReference<SdkInitController>> = ConcurrentHashMap()
    @JvmField
    @Volatile
    var debugMode = false
    @JvmField
    @Volatile
    var testMode = false
    @JvmField
    val adapters = AdapterRegistry()
    /**
     * Starts with no context, so its context getter throws until initialize installs a real one;
     * volatile so other threads see the swap.
     */
    @JvmField
    @Volatile
    var contextService = ContextService(null, null)
    @JvmField
    @Volatile
    var initFlags = 0
    /**
     * Bit 2 is the one isInitialized checks; bit 1 from initialize alone does not count.
     */
    @JvmField
    val initTask = Runnable { initFlags = initFlags or 2 }
    @JvmField
    @Volatile
    var currentSessionTimeout = 0
    @JvmField
    val networkInfo = NetworkInfo()
    @JvmField
    val analytics = Analytics()
    @JvmField
    val consentData = PrivacyState()
    @JvmField
    val consentManager = ConsentManager()
    /**
     * Incremented once per onAdRevenuePaid call, under its lock.
     */
    @JvmField
    var impressionDepth = 0
    // Millionths of USD.
    @JvmField
    var lifetimeRevenue = 0L
    @JvmField
    var showLimiter: Limiter? = Limiter()
    @JvmField
    val connection = Connection()
    @JvmField
    @Volatile
    var adBlocked = false

    fun isTestMode() = testMode

    fun isAdBlocked() = adBlocked

    /**
     * Reflects the last pause or resume seen by the ContextService that initialize installed.
     */
    fun isAppPaused() = contextService.paused

    fun isInitialized() = (initFlags and 2) != 0

    /**
     * The Activity is kept only when the given context is one; the ContextService itself keeps the
     * application context.
     */
    fun wrapContext(context: Context) = ContextService(context, context as? Activity)

    fun initialize(service: ContextService) {
        contextService = service
        (service.contextOrNull as? Application)?.registerActivityLifecycleCallbacks(service)
        // The choice that ConsentUpdateTask stored.
        service.contextOrNull?.let(ContextFlags::from)?.let {
            // Values follow PrivacyState's 0/1/2 scale; a missing key leaves 0, unset.
            consentData.personalized = it.getInt("privacy_gdpr", 0)
            consentData.ccpaState = it.getInt("privacy_ccpa", 0)
        }
        // Bit 1 marks the context as installed; isInitialized still waits for bit 2 from initTask.
        initFlags = initFlags or 1
    }

    // Manager work runs on the scheduler's handler thread: from elsewhere the task is posted there.
    fun rescheduleIfNeeded(task: Runnable): Boolean {
        // Already on the manager looper, false tells the caller to run the work inline; after
        // posting, true tells it to stop.
        if (Looper.myLooper() == TaskScheduler.handler.looper) return false
        TaskScheduler.handler.post(task)
        return true
    }

    @Synchronized
    fun onAdRevenuePaid(info: AdInfo, format: String) {
        impressionDepth++
        lifetimeRevenue += Math.rint(info.cpm / 1000 * 1e6).toLong()
        if (debugMode) Log.println(Log.DEBUG, "CAS.AI", "$format revenue ${info.cpm} from ${info.network}")
    }
}

/**
 * Holds the application context and a weak reference to the latest resumed activity, and tracks
 * pause state through activity callbacks.
 */
class ContextService(context: Context?, activity: Activity?) : Application.ActivityLifecycleCallbacks {
    @JvmField
    val contextOrNull: Context? = context?.applicationContext ?: context
    /**
     * Throws when built without a context, as the initial Services.contextService is.
     */
    val context: Context get() = contextOrNull!!
    private var activity = WeakReference(activity)
    val activityOrNull: Activity? get() = activity.get()
    @JvmField
    @Volatile
    var paused = false

    override fun onActivityResumed(a: Activity) {
        // The newest resumed activity replaces the held one, weakly, so a finished activity can
        // still be collected.
        activity = WeakReference(a)
        paused = false
        // A consent step that dropped its activity (state 12, keepActivity) runs again on this one.
        Services.consentManager.currentStep?.takeIf { it.activity == null }?.let { TaskScheduler.mainHandler.post(0, it) }
    }

    override fun onActivityPaused(a: Activity) {
        paused = true
    }

    override fun onActivityDestroyed(a: Activity) {
        // Only the held activity is cleared, so a late destroy of an older activity leaves the
        // newer one in place.
        if (activity.get() === a) activity.clear()
    }

    override fun onActivityCreated(a: Activity, state: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
}

class NetworkInfo {
    @JvmField var ipv4Address: String? = null
    @JvmField var ipv6Address: String? = null
    @JvmField var countryIso3Code: String? = null
    @JvmField var tag: String? = null
    @JvmField var source: String? = null
    @JvmField var primaryIdSet: HashSet<String>? = null
    @JvmField var excludedIdSet: HashSet<String>? = null
    @JvmField var extraIdSet: HashSet<String>? = null
}

class Analytics {
    // Bit 0x10: send show failures; 0x200: scale revenue by revenueRatio; 8: test mode.
    @JvmField var mode = 4
    @JvmField var sampleRate = 0f
    @JvmField var productInfo: ProductInfo? = ProductInfo()
    @JvmField var revenueRatio = 1f

    fun refresh() {
        if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", "Analytics mode $mode, sample rate $sampleRate")
    }

    fun sendEvent(params: Bundle, name: String) {
        Log.println(Log.INFO, "CAS.AI", "Event $name $params")
    }
}

class ProductInfo {
    @JvmField var productKey: String? = null
}

// The privacy store: 0 unset, 1 given / opted in, 2 denied / opted out.
class PrivacyState {
    @JvmField var policyRegion: String? = null
    @JvmField var personalized = 0
    @JvmField var ccpaState = 0
    @JvmField var gdpr: Boolean? = null
    @JvmField var tcfPurposes = false

    /**
     * An explicit gdpr value wins; when it is unset, consent is required only when policyRegion
     * equals "gdpr".
     */
    fun isConsentRequired() = gdpr ?: (policyRegion == "gdpr")
}

class Limiter {
    @JvmField @Volatile var until = 0L
}

class Connection {
    /**
     * False when no context is installed, the connectivity service is missing, or there is no
     * active network.
     */
    fun isOnline() = (Services.contextService.contextOrNull?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        ?.activeNetworkInfo?.isConnected == true
}
