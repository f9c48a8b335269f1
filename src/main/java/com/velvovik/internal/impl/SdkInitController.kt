/*
 * Acts as an ad manager. Construction builds placeholder interstitial and rewarded unit
 * controllers over an empty config, registers the manager in shared service state and dispatches a
 * startup task. applyRemoteConfig then takes the remote settings, or a connection failure, and
 * pushes their values into network info, ads settings, stored preferences, analytics and consent
 * state. It ends by calling onInitComplete, which feeds per-network eCPM values into adapters,
 * rebuilds the banner and unit controllers against the new config and marks the manager
 * initialized. Most public load, refresh, release and callback calls only post a ManagerTask
 * carrying an opcode byte to the dispatcher, so the work runs later and not on the caller's stack.
 */
package com.velvovik.internal.impl

import ads.AdCallback
import ads.AdManager
import ads.AdType
import ads.BannerSize
import ads.ConsentFlow

import android.app.Activity
import android.content.Context
import android.util.Log

import com.velvovik.adapters.exchange.rendering.mraid.methods.IndexedTask
import com.velvovik.adapters.exchange.rendering.sdk.calendar.CalendarState
import com.velvovik.adapters.exchange.rendering.utils.helpers.CallbackQueue
import com.velvovik.internal.ConfigData
import com.velvovik.internal.consent.ProvideConsentFlowTask
import com.velvovik.internal.content.ShowTask
import com.velvovik.internal.mediation.AdUnitController
import com.velvovik.internal.mediation.BannerController
import com.velvovik.internal.services.SdkServices
import com.velvovik.sdk.base.Dispatcher

import common.ErrorLogger
import common.TypeStorage
import core.AdapterRegistry
import global.SdkState
import helpers.SdkHelpers
import session.SessionInfo

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import kotlin.math.max

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor can throw JSONException because ConfigData is built from a JSONObject during
 * initialization.
 */
class SdkInitController @Throws(JSONException::class) constructor(config: ManagerBuilder) : AdManager {

    /**
     * Key under which this manager is stored in SdkServices.managers; getManagerId returns it.
     */
    @JvmField
    val sdkId: String = config.managerId
    /**
     * Bit mask of enabled ad types: the code tests bit 2 for interstitial and bit 4 for rewarded,
     * and isEnabled compares against type.toFlag().
     */
    @JvmField
    var enabledTypes: Int = config.enabledTypes
    /**
     * Starts as an empty config and is replaced, or merged in test mode, by applyRemoteConfig.
     */
    @JvmField
    var settings: ConfigData
    /**
     * Reassigned by onInitComplete, because updateConfig returns a controller rather than being
     * called only for its effect.
     */
    @JvmField
    var interstitialUnit: AdUnitController
    @JvmField
    var rewardedUnit: AdUnitController

    /**
     * Hash of the last remote config seen; a repeated non-null hash is skipped, and the value is
     * also passed into SessionInfo.
     */
    @JvmField
    var configKey: String? = null

    /**
     * Volatile so that threads polling it see the true value written in onInitComplete.
     */
    @Volatile
    @JvmField
    var initialized = false
    @JvmField
    var calendar: CalendarState? = null
    /**
     * Keys are BannerSize and values are BannerController; onInitComplete casts them that way and
     * swaps in a rebuilt map.
     */
    @JvmField
    var placementMap = HashMap<Any, Any>()
    /**
     * Holds the init listener; while its first entry is non-null, task opcode 15 is posted after
     * init completes or the connection fails.
     */
    @JvmField
    val pendingCallback = CallbackQueue(3)
    /**
     * Returned by getAdCallbacks.
     */
    @JvmField
    val callbackHolder = CallbackQueue(3)

    /**
     * Order matters: settings must exist before the units are built from it, and the units get
     * their manager before the startup task can reach them.
     */
    init {
        settings = ConfigData(JSONObject())
        val emptyEcpm = floatArrayOf()
        interstitialUnit = AdUnitController(AdType.Interstitial, settings, emptyEcpm, null)
        rewardedUnit = AdUnitController(AdType.Rewarded, settings, emptyEcpm, null)

        // The listener is queued before the startup task is dispatched, so it is already present
        // when that task runs.
        config.initListener?.let {
            pendingCallback.add(it)
        }

        interstitialUnit.manager = this
        rewardedUnit.manager = this
        SdkState.manager = this

        // A weak reference keeps the registry from holding this manager alive.
        SdkServices.managers[sdkId] = WeakReference(this)

        // Startup task with opcode 1 and the builder as payload.
        Dispatcher.execute(ManagerTask(this, 1.toByte(), config, 4))
    }

    fun onInitComplete() {
        // If rescheduleIfNeeded returns true, nothing else runs here; it is handed a ManagerTask
        // with opcode 19 for that case.
        if (SdkServices.rescheduleIfNeeded(ManagerTask(this, 19.toByte(), null, 6))) return
        if (SdkServices.isTestMode()) {
            // The enabled mask is printed in base 2, so a mask of 6 appears as 110.
            val message = "complete in TEST AD MODE for enabled placements: " + enabledTypes.toString(2) +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [3.9.9] $message")
        } else {
            val message = "complete with id: $sdkId for enabled placements: ${
                enabledTypes.toString(2)
            } in ${settings.countryCode}"
            Log.println(Log.DEBUG, "CAS.AI", "Initialization [3.9.9] $message")
        }

        // Mark current config as applied
        settings.applied = true

        // For each configured network whose adapter is registered, each ad type index (0 banner, 1
        // interstitial, 2 rewarded) raises the adapter's eCPM to the config value at the network's
        // index. It only ever raises it. Example: interstitialEcpm [1.5, 0.8] with adapter eCPM
        // 1.0 at index 0 gives 1.5. Indices beyond an array's length are skipped.
        val registry = SdkServices.adapters
        run {
            for ((i, adapterData) in settings.networks.withIndex()) {
                registry.findAdapter(adapterData.networkId)?.let {
                    for (type in 0..2) {
                        val ecpm: FloatArray? = when (type) {
                            0 -> settings.bannerEcpm
                            1 -> settings.interstitialEcpm
                            2 -> settings.rewardedEcpm
                            else -> null
                        }
                        if (ecpm != null && i < ecpm.size) {
                            it.adTypeECPM[type] = max(ecpm[i], it.adTypeECPM[type])
                        }
                    }
                    // Network settings are applied after the eCPM floors are set.
                    AdapterRegistry.applyNetwork(adapterData, settings, it)
                }
            }
        }

        // Only adapters flagged for early init are initialized at this point.
        registry.adapters.forEach {
            it.value.takeIf { adapter ->
                adapter.isEarlyInit
            }?.initialize()
        }

        // Set before the controllers are rebuilt, so readers may see the flag while that rebuild
        // is still in progress.
        initialized = true

        // Rebuild banner controllers with the current config
        val map = HashMap<Any, Any>(placementMap.size)
        // ORs the type flag of every banner size in use, so TypeStorage learns which banner types
        // exist.
        var availableTypeFlag = 0
        placementMap.forEach {
            availableTypeFlag = availableTypeFlag or SdkHelpers.typeFlag(it.key as BannerSize)
            map[it.key] = (it.value as BannerController).applyConfig(settings, settings.bannerEcpm)
        }
        placementMap = map

        // TypeStorage is touched only when at least one banner placement exists.
        if (availableTypeFlag != 0) {
            TypeStorage.enable(TypeStorage.from(SdkServices.contextService.context), availableTypeFlag)
        }

        interstitialUnit = interstitialUnit.updateConfig(settings, settings.interstitialEcpm)
        rewardedUnit = rewardedUnit.updateConfig(settings, settings.rewardedEcpm)
        // Per-network pending data is dropped once the controllers have been rebuilt from the
        // config.
        settings.networks.forEach {
            it.pendingData = null
        }

        if (pendingCallback.first != null) {
            // Zero delay still defers the listener task until after this method returns.
            Dispatcher.postDelayed(0L, ManagerTask(this, 15.toByte(), null, 6))
        }
    }

    /**
     * Fails with 1002 when bit 2 is off, and with 2001 while the interstitial interval is still
     * running; otherwise a ShowTask carrying the show mode is dispatched as opcode 4.
     */
    fun showInterstitial(mode: Int, activity: Activity?, callback: AdCallback?) {
        if ((enabledTypes and 2) == 2) {
            val delay = SdkHelpers.remainingInterstitialDelay()
            if (delay > 0) {
                // Time not arrived
                if (SdkServices.debugMode) {
                    // Integer division truncates, so 4500 ms remaining is logged as 4 seconds.
                    Log.d("CAS.AI", "Interstitial ad will be available in ${delay / 1000} seconds")
                }
                callback?.onShowFailed(SdkHelpers.errorOf(2001))
                return
            }
            val order = ShowTask(interstitialUnit, callback)
            order.showMode = mode
            Dispatcher.execute(ManagerTask(this, 4.toByte(), order, activity, 0))
            return
        }
        callback?.onShowFailed(SdkHelpers.errorOf(1002))
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Every bit of the type's flag must be set, not just any one of them.
        return (enabledTypes and flag) == flag
    }

    /**
     * Requires bit 4. It falls back to a ready interstitial unless allowInterstitialAsRewarded is
     * explicitly false, so null counts as allowed. This fallback checks neither bit 2 nor the
     * interstitial interval.
     */
    override fun isRewardedAdReady(): Boolean {
        if ((enabledTypes and 4) != 4) return false
        if (rewardedUnit.isAdReady(this)) return true
        if (SdkState.settings.allowInterstitialAsRewarded != false && interstitialUnit.isAdReady(this)) {
            return true
        }
        return false
    }

    /**
     * A null hash is always processed. configKey is overwritten even on failure, so a "Connection
     * failed" hash followed by the same failure is skipped the second time.
     */
    fun applyRemoteConfig(config: ConfigData?, hash: String?) {
        // Do not apply duplicate hash
        if (hash != null && hash == configKey) return
        configKey = hash

        val isDebug = SdkServices.debugMode
        if (config != null) {
            if (isDebug) Log.println(Log.DEBUG, "CAS.AI", "Initialization: apply new remote configuration")

            // In test mode the current settings survive and only the remote values are merged in;
            // otherwise the object is replaced outright.
            if (SdkServices.isTestMode()) {
                // In test mode the remote data is merged into the current settings
                settings.merge(config)
            } else {
                settings = config
            }
        } else if (hash == "Connection failed") {
            if (pendingCallback.first != null) {
                Dispatcher.postDelayed(0L, ManagerTask(this, 15.toByte(), null, 6))
            }
            return
        }
        val data = settings
        data.apply {
            // Zero or negative timeouts keep the existing session timeout.
            if (sessionTimeout > 0) {
                SdkServices.currentSessionTimeout = sessionTimeout
            }

            val system = SdkServices.networkInfo
            ipAddress?.let {
                // Any colon marks the address as IPv6; otherwise it is stored as IPv4.
                if (it.indexOf(':') != -1) {
                    system.ipv6Address = it
                } else {
                    system.ipv4Address = it
                }
            }

            val iso3 = countryIso3
            if (iso3 != null) {
                system.countryIso3Code = iso3
            } else {
                // Falls back to converting the two-letter code through Locale; if that throws, the
                // error is logged and null is stored as the ISO3 code.
                val country = countryCode
                if (country != null && country.length > 0) {
                    system.countryIso3Code = runCatching {
                        Locale("en", country).isO3Country
                    }.onFailure {
                        ErrorLogger.log(it, "Convert Country ISO code 2 to 3: ", it)
                    }.getOrNull()
                }
            }

            remoteTag?.let { system.tag = it }
            remoteSource?.let { system.source = it }

            // Each ID set is created lazily and only ever added to, so IDs accumulate across
            // configs and are never removed here.
            primaryIds?.let { ids ->
                if (system.primaryIdSet == null) {
                    system.primaryIdSet = HashSet()
                }
                system.primaryIdSet?.addAll(ids)
            }

            excludedIds?.let { ids ->
                if (system.excludedIdSet == null) {
                    system.excludedIdSet = HashSet()
                }
                system.excludedIdSet?.addAll(ids)
            }

            extraIds?.let { ids ->
                if (system.extraIdSet == null) {
                    system.extraIdSet = HashSet()
                }
                system.extraIdSet?.addAll(ids)
            }

            // When no IP is known yet, an IndexedTask with code 14 runs on the executor; a failure
            // to submit it is logged, not thrown.
            if (system.ipv4Address == null && system.ipv6Address == null) {
                try {
                    val task = IndexedTask(system, 14)
                    Dispatcher.executor.execute(task)
                } catch (e: Throwable) {
                    ErrorLogger.log(e, "Call public API to find global IP: ", e)
                }
            }

            // The cast fails if SdkState.settings is not an AdsSettingsImpl.
            val adsSettings = SdkState.settings as AdsSettingsImpl
            val context = SdkServices.contextService.contextOrNull
            // Preferences are updated only when a context is available, and any failure in the
            // block is logged.
            if (context != null) {
                runCatching {
                    val prefs =
                            context.getSharedPreferences(
                                "com.cleversolutions.ads.file",
                                Context.MODE_PRIVATE
                            )

                    val editor = prefs.edit()
                    // A value of -1 means unset, while 0 is accepted. Each applied override sets
                    // its own bit in remoteOverrides: 1 for banner, 2 for interstitial, 4 for
                    // trial ad-free.
                    bannerRefreshSeconds.takeIf { it > -1 }?.let { time ->
                        adsSettings.bannerInterval = time
                        adsSettings.remoteOverrides = adsSettings.remoteOverrides or 0b1
                        if (SdkServices.debugMode) Log.println(
                            Log.DEBUG, "CAS.AI",
                            "AdsSettings [Remote Settings] Banner Ads refresh interval changed to $bannerRefreshSeconds sec"
                        )
                    }

                    interstitialSeconds.takeIf { it > -1 }?.let { time ->
                        adsSettings.interstitialInterval = time
                        adsSettings.remoteOverrides = adsSettings.remoteOverrides or 0b10
                        if (SdkServices.debugMode) Log.println(
                            Log.DEBUG, "CAS.AI",
                            "AdsSettings [Remote Settings] Interstitial Ads interval changed to $interstitialSeconds sec"
                        )
                    }

                    trialAdFreeSeconds.takeIf { it > -1 }?.let { time ->
                        adsSettings.trialAdFreeInterval = time
                        adsSettings.remoteOverrides = adsSettings.remoteOverrides or 0b100
                        if (SdkServices.debugMode) Log.println(
                            Log.DEBUG, "CAS.AI",
                            "AdsSettings [Remote Settings] Trial Ad Free interval changed to $trialAdFreeSeconds sec"
                        )
                    }

                    // A load mode already set is persisted; otherwise the stored value is read
                    // back, with -1 when nothing is stored.
                    if (adsSettings.loadMode > -1) {
                        editor.putInt("pref_load_mode", adsSettings.loadMode)
                    } else {
                        adsSettings.loadMode =
                            prefs.getInt("pref_load_mode", -1)
                    }
                    // apply writes asynchronously, so the block does not wait for disk.
                    editor.apply()
                }.onFailure {
                    ErrorLogger.log(it, "Edit CAS Prefs failed: ", it)
                }
            }

            SdkServices.analytics.apply {
                // The tracking mode is adopted only while the analytics mode is still 4; test mode
                // then adds bit 8.
                if (mode == 4) {
                    mode = data.trackingMode
                    if (SdkServices.isTestMode()) {
                        mode = mode or 8
                    }
                }
                // Sampling of 25 percent gives a sample rate of 0.75; values outside 0 to 100
                // leave the rate unchanged.
                if (data.samplingPercent in 0..100) {
                    sampleRate = 1f - (data.samplingPercent / 100f)
                }
                // The product key is set only when product info already exists.
                data.productId?.let { productId ->
                    productInfo?.let {
                        it.productKey = productId
                    }
                }
                refresh()
            }

            val policy = SdkServices.consentData
            privacyPolicy?.let { region ->
                if (SdkServices.debugMode) Log.d("CAS.AI", "Server apply privacy policy: $region")
                policy.policyRegion = region
            }

            // Bit 0 says a personalization decision is present and bit 1 gives it (1 yes, 2 no);
            // bits 2 and 3 do the same for the CCPA state. Either value is applied only while the
            // local state is 0. Example: flags 0b0101 set both to 2.
            val state = consentFlags
            if (policy.personalized == 0 && (state and 0b1) == 0b1) {
                policy.personalized = if ((state and 0b10) == 0b10) 1 else 2
            }
            if (policy.ccpaState == 0 && (state and 0b100) == 0b100) {
                policy.ccpaState = if ((state and 0b1000) == 0b1000) 1 else 2
            }

            val consentManager = SdkServices.consentManager
            consentFlowMode.takeIf { it > -1 }?.let {
                consentManager.displayMode = it
            }
            (consentManager.pendingFlow as ConsentFlow?)?.let { consentFlow ->
                consentManager.pendingFlow = null
                if (consentFlow.shouldShow) {
                    // Display mode 0 shows no UI: the status becomes 5 when consent is required
                    // and 4 otherwise, and the flow's listener is notified.
                    if (consentManager.displayMode == 0) {
                        val listener = consentFlow.dismissListener
                        val status = if (policy.isConsentRequired()) 5 else 4
                        consentManager.status = status
                        consentManager.notifyStatus(status, listener)
                    } else {
                        if (SdkServices.isTestMode()) {
                            consentFlow.forceTesting = true
                        }
                        if (SdkServices.debugMode) Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Presented automatically")
                        // isShowing is set before the flow is posted to the UI handler.
                        consentManager.isShowing = true
                        val flow = ProvideConsentFlowTask(0, consentManager, consentFlow)
                        Dispatcher.uiHandler.post(0, flow)
                    }
                }
            }
        }

        // Reached for every path except a connection failure, including a null config with a new
        // hash.
        onInitComplete()
    }

    /**
     * Unlike interstitials, there is no interval check and no show mode; it only requires bit 4.
     */
    override fun showRewardedAd(activity: Activity?, callback: AdCallback?) {
        if ((enabledTypes and 4) == 4) {
            val order = ShowTask(rewardedUnit, callback)
            Dispatcher.execute(ManagerTask(this, 4.toByte(), order, activity, 0))
            return
        }
        callback?.onShowFailed(SdkHelpers.errorOf(1002))
    }

    /**
     * This and the other load, release, enqueue and setEnabled calls post a task with their own
     * opcode and return at once.
     */
    override fun refresh() {
        Dispatcher.handler.post(0, ManagerTask(this, 17.toByte(), null, 6))
    }

    override fun getAdCallbacks(): CallbackQueue {
        return callbackHolder
    }

    override fun loadRewarded() {
        Dispatcher.handler.post(0, ManagerTask(this, 3.toByte(), null, 6))
    }

    fun createSessionInfo(): SessionInfo {
        val hash = configKey
        val country = settings.countryCode
        val policy = SdkServices.consentData
        // Restricted only when personalization is not granted, the consent status is 3, and the
        // region is ccpa or consent is required. For example, personalized 2, status 3 and region
        // ccpa gives true.
        val restricted = policy.personalized != 1 && SdkServices.consentManager.status == 3 &&
                (policy.policyRegion == "ccpa" || policy.isConsentRequired())
        return SessionInfo(restricted, hash, this, country)
    }

    override fun showInterstitialAd(activity: Activity?, callback: AdCallback?) {
        // Public interstitial shows always use show mode 0.
        showInterstitial(0, activity, callback)
    }

    override fun loadInterstitial() {
        Dispatcher.handler.post(0, ManagerTask(this, 2.toByte(), null, 6))
    }

    override fun release() {
        Dispatcher.handler.post(0, ManagerTask(this, 18.toByte(), null, 6))
    }

    override fun isTestAdMode(): Boolean {
        return SdkServices.isTestMode()
    }

    override fun getManagerId(): String {
        return sdkId
    }

    override fun enqueueCallback(callback: AdCallback) {
        Dispatcher.handler.post(0, ManagerTask(this, 16.toByte(), callback, 4))
    }

    /**
     * enabledTypes is not changed here; the change happens when opcode 7 runs.
     */
    override fun setEnabled(type: AdType, enabled: Boolean) {
        if (SdkServices.debugMode) Log.v("CAS.AI", "Set enabled processing by user of type $type to $enabled")
        Dispatcher.handler.post(0, ManagerTask(this, 7.toByte(), type, enabled, 0))
    }

    /**
     * Ready only when bit 2 is set, less than 1 ms of interval remains, and the unit has an ad.
     */
    override fun isInterstitialReady(): Boolean {
        if ((enabledTypes and 2) == 2) {
            // Interval delay has passed
            if (SdkHelpers.remainingInterstitialDelay() < 1 && interstitialUnit.isAdReady(this)) {
                return true
            }
        }
        return false
    }

}
