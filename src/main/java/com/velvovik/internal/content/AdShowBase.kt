/*
 * Base of a full-screen show: it records show state in flags, reports revenue to Services and the
 * caller, and detaches from the agent on release. Subclasses decide how closes and show errors are
 * handled. FullscreenAdState is another name for AdShowController.
 */
package com.velvovik.internal.content

import ads.AdContentListener
import ads.AdInfo
import android.util.Log
import com.velvovik.internal.mediation.MediationController
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent

typealias FullscreenAdState = AdShowController

// Receives the shown agent's events (MediationAgent.setContentListener) and turns them into the
// show logic and the caller's listener calls.
abstract class AdShowBase(
    @JvmField val controller: MediationController,
    @JvmField val listener: AdContentListener
) {
    // Low bits: 1 shown, 2 closed, 3 failed. Bit 4: completed.
    @JvmField
    var flags = 0
    @JvmField
    val handler: AdShowBase = this

    abstract fun handleClosed(agent: MediationAgent)

    abstract fun handleShowError(agent: MediationAgent, error: Throwable)

    fun onShowFailed(agent: MediationAgent?, error: Throwable) {
        // A failure without an agent is dropped.
        if (agent != null) handleShowError(agent, error)
    }

    fun release(agent: MediationAgent?) {
        // Detaches only when this is still the agent's listener, so a later show that took over
        // the agent keeps its own.
        if (agent?.showListener === this) agent.setContentListener(null)
    }

    fun onShown(agent: MediationAgent) {
        // Keeps the completed bit and sets the low bits to shown, so flags 6 becomes 5.
        flags = (flags and 4) or 1
        listener.onShown(AdRevenueInfo(agent))
    }

    fun onRevenue(info: AdInfo) {
        // Services hears of the revenue before the caller's listener does.
        Services.onAdRevenuePaid(info, controller.adType.name)
        listener.onAdRevenuePaid(info)
    }

    fun logEvent(event: String, agent: MediationAgent) {
        if (Services.debugMode) Log.println(Log.DEBUG, "CAS.AI", "${controller.logTag()} [${agent.network}] $event")
    }
}
