/*
 * Runs SDK manager work as one Runnable type whose kind byte picks the action. Kind 1 loads config
 * and starts services, and 2, 3 and 17 load the interstitial and rewarded units when enabled. Kind
 * 4 shows an ad and 7 turns an ad type on or off. Kind 15 hands a SessionInfo to queued init
 * listeners, 16 stores a callback, 18 tears the manager down and 19 completes init. Any other kind
 * does nothing. ManagerBuilder carries the inputs for kind 1.
 */
package com.velvovik.internal.impl

import ads.AdType
import ads.ConsentFlow
import android.app.Activity
import android.content.Context
import com.velvovik.internal.ConfigData
import com.velvovik.internal.content.AdShowController
import com.velvovik.internal.content.ShowTask
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import config.PrefsHolder
import global.SdkState
import logging.LogUtils
import org.json.JSONObject
import request.ConfigRequest
import session.SessionInfo
import util.AdUtils
import java.net.URL

fun interface InitListener {
    fun onInitialized(info: SessionInfo)
}

class ManagerBuilder(
    @JvmField val context: Context,
    @JvmField val managerId: String,
    @JvmField val enabledTypes: Int,
    @JvmField val initListener: InitListener?
) {
    // Remote config URL; none by default.
    @JvmField
    var configUrl: String? = null
    // Shown by the remote config's consentFlowMode.
    @JvmField
    var consentFlow: ConsentFlow? = null
}

class AdsSettingsImpl {
    @JvmField var bannerInterval = 30
    @JvmField var interstitialInterval = 0
    @JvmField var trialAdFreeInterval = 0
    // Bits: 1 banner, 2 interstitial, 4 trial interval set by the remote config.
    @JvmField var remoteOverrides = 0
    @JvmField var loadMode = -1
    @JvmField var allowInterstitialAsRewarded: Boolean? = null
    // Public IP lookup URL (IndexedTask 14); none by default.
    @JvmField var ipLookupUrl: String? = null
}

// The mask argument is a default-arguments mask of the call site and is not used.
class ManagerTask(
    @JvmField val manager: SdkInitController,
    @JvmField val kind: Byte,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    mask: Int
) : Runnable {
    /**
     * Shorthand for a task without a second argument.
     */
    constructor(manager: SdkInitController, kind: Byte, arg1: Any?, mask: Int) : this(manager, kind, arg1, null, mask)

    override fun run() {
        val m = manager
        when (kind.toInt()) {
            1 -> initialize(arg1 as ManagerBuilder)
            19 -> m.onInitComplete()
            15 -> {
                val info = m.createSessionInfo()
                // Drains the queue, giving every waiting listener the same SessionInfo; the loop
                // ends at the first null poll.
                while (true) (m.pendingCallback.poll() as InitListener? ?: break).onInitialized(info)
            }
            // Value 2 of enabledTypes allows interstitial loads and value 4 rewarded ones:
            // enabledTypes 6 loads both, while 2 loads only the interstitial.
            2 -> if ((m.enabledTypes and 2) == 2) m.interstitialUnit.load()
            3 -> if ((m.enabledTypes and 4) == 4) m.rewardedUnit.load()
            17 -> {
                // Both loads run inline, in order, on this thread rather than being posted.
                ManagerTask(m, 2, null, 6).run()
                ManagerTask(m, 3, null, 6).run()
            }
            // A new AdShowController is built from the order's unit and the order for each show;
            // arg2 may be null.
            4 -> (arg1 as ShowTask).let { AdShowController(it.unit, it).show(arg2 as Activity?) }
            7 -> {
                val flag = (arg1 as AdType).toFlag()
                // Only true enables; false or null clears the flag. Enabling loads at once only
                // after init and only for interstitial or rewarded, and clearing leaves loaded ads
                // in place.
                if (arg2 == true) {
                    m.enabledTypes = m.enabledTypes or flag
                    if (m.initialized) unitOf(arg1)?.load()
                } else {
                    m.enabledTypes = m.enabledTypes and flag.inv()
                }
            }
            16 -> m.callbackHolder.add(arg1)
            // Loaded ads of both units and every placement are disposed before the manager is
            // unregistered; the global manager is cleared only when it is this one.
            18 -> {
                m.interstitialUnit.destroy()
                m.rewardedUnit.destroy()
                m.placementMap.values.forEach { (it as MediationController).destroy() }
                Services.managers.remove(m.sdkId)
                if (SdkState.manager === m) SdkState.manager = null
            }
        }
    }

    private fun unitOf(type: AdType) = when (type) {
        AdType.Interstitial -> manager.interstitialUnit
        AdType.Rewarded -> manager.rewardedUnit
        else -> null
    }

    // Saved config, else the bundled one; then the remote one when a URL is set.
    private fun initialize(builder: ManagerBuilder) {
        // Services are initialized once, while bit 1 of initFlags is still clear.
        if ((Services.initFlags and 1) != 1) Services.initialize(Services.wrapContext(builder.context))
        builder.consentFlow?.let { Services.consentManager.pendingFlow = it }
        val context = Services.contextService.context
        val id = AdUtils.requestId(ConfigRequest(builder.managerId))
        val local = PrefsHolder.readSaved(context, id) ?: PrefsHolder.readBundled(context, id)
        // The second argument is the hash of the JSON text in hex; a negative hash keeps its sign,
        // so -255 becomes -ff.
        local?.let { manager.applyRemoteConfig(it, it.json.toString().hashCode().toString(16)) }
        val remote = builder.configUrl?.let {
            // The read blocks this task's thread until it ends; any failure is logged and treated
            // as no remote config.
            runCatching { JSONObject(URL(it).readText()) }.onFailure { e -> LogUtils.log(e, "Load remote config: ", e) }.getOrNull()
        }
        // A remote config is saved for the next start and applied after the local one, so
        // applyRemoteConfig can run twice; it gets null only when both are missing.
        if (remote != null) {
            PrefsHolder.save(context, id, remote.toString())
            manager.applyRemoteConfig(ConfigData(remote), remote.toString().hashCode().toString(16))
        } else if (local == null) {
            manager.applyRemoteConfig(null, "Connection failed")
        }
        // Runs last, after whichever config was applied.
        Services.initTask.run()
    }
}
