/*
 * Runs one ad type's mediation waterfall. load starts at the first unit of the config array named
 * after the ad type. requestNext makes a bid round or an agent through the network's adapter, and
 * the loaded, failed, bid-lost and winner callbacks keep the result or move to the next unit until
 * onNoFill. Callbacks count only when they come from the request in flight, checked by identity.
 * AdUnitController and BannerController rebuild themselves for a new config and take over the pool
 * and the request in flight.
 */
package com.velvovik.internal.mediation

import ads.AdType
import ads.LoadError
import android.app.Activity
import android.util.Log
import com.velvovik.internal.ConfigData
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.impl.BannerAdView
import com.velvovik.internal.impl.BannerLoadTask
import com.velvovik.internal.impl.SdkInitController
import com.velvovik.internal.impl.TimeoutTask
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.TaskScheduler
import logging.LogUtils
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class ActivityHolder {
    @JvmField
    var activityRef: WeakReference<Activity>? = null
}

// The waterfall: units in config order, requestIndex is the one loading (== size: exhausted).
class UnitSettings(@JvmField val units: List<JSONObject>) {
    @JvmField
    var requestIndex = 0
}

class BiddingState {
    @JvmField
    val bidUnits = ArrayList<Any>()
    @JvmField
    var currentRequest: Any? = null
    @JvmField
    val requestJob = TimeoutTask()
}

abstract class MediationController(@JvmField val adType: AdType, config: ConfigData) {
    @JvmField
    var manager: SdkInitController? = null
    @JvmField
    val activityHolder = ActivityHolder()
    /**
     * Units are the config's array under the ad type's name, such as "Banner"; with no such key
     * the list is empty and load goes straight to onNoFill.
     */
    @JvmField
    val settings = UnitSettings(config.json.optJSONArray(adType.name)?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList())
    @JvmField
    val bidding = BiddingState()
    @JvmField
    @Volatile
    var state = 0
    /**
     * Read by nextAgent without the lock; as a copy-on-write list, it can be read while a locked
     * method changes it.
     */
    private val ready = CopyOnWriteArrayList<MediationAgent>()
    private var request: MediationAgent? = null

    fun logTag() = adType.name

    // A loaded agent that is not error-delayed. An error-delayed agent stays in the pool (and no
    // new load starts) until its delay has passed.
    fun nextAgent(): MediationAgent? {
        val now = System.currentTimeMillis()
        // At now 10000, an agent with errorUntil 0 is returned, and one with errorUntil 15000 is
        // skipped.
        return ready.firstOrNull { it.errorUntil <= now }
    }

    @Synchronized
    fun load() {
        // Nothing new starts while an agent or bid round is in flight or any agent is pooled;
        // otherwise the waterfall restarts at the first unit.
        if (request != null || bidding.currentRequest != null || ready.isNotEmpty()) return
        settings.requestIndex = 0
        requestNext()
    }

    @Synchronized
    private fun requestNext() {
        val units = settings.units
        while (settings.requestIndex < units.size) {
            val unit = units[settings.requestIndex]
            val adapter = Services.adapters.findAdapter(unit.optString("network"))
            // The adapter is initialized each time one of its units is reached; a unit whose
            // network has no adapter is skipped.
            adapter?.initialize()
            // A unit with a bid endpoint runs a bid round; its winner loads through loadAgent.
            val bid = if (unit.has("endpoint")) adapter?.createBidUnit(adType, unit) else null
            if (bid != null) {
                bid.manager = this
                bidding.currentRequest = bid
                bidding.requestJob.startRequest(bid)
                return
            }
            val agent = adapter?.createAgent(adType, unit)?.also {
                it.network = adapter.networkName
                // The eCPM is read by ad type ordinal and is 0 when the adapter's array is too
                // short, such as ordinal 2 with two entries.
                it.cpm = adapter.adTypeECPM.getOrElse(adType.ordinal) { 0f }.toDouble()
            }
            if (agent != null) {
                agent.adType = adType
                agent.manager = this
                onCreated(agent)
                // request is set before requestAd, so an agent that reports back at once on this
                // thread still passes the identity check, since the lock is reentrant.
                request = agent
                agent.requestAd()
                return
            }
            settings.requestIndex++
        }
        // Reached when every unit was skipped or tried and requestIndex equals the unit count.
        request = null
        onNoFill()
    }

    @Synchronized
    fun onAgentLoaded(agent: MediationAgent) {
        // A callback from an agent that is no longer the request, such as one dropped by destroy,
        // is ignored.
        if (agent !== request) return
        request = null
        onLoaded(agent)
    }

    protected open fun onLoaded(agent: MediationAgent) {
        ready.add(agent)
    }

    protected open fun onNoFill() {}

    protected open fun onCreated(agent: MediationAgent) {}

    @Synchronized
    fun onAgentFailed(agent: MediationAgent) {
        if (agent !== request) return
        // With units A, B and C, a failure of A moves the index from 0 to 1 and B is requested.
        settings.requestIndex++
        requestNext()
    }

    // A bid round that ends without a winner: the waterfall goes on.
    @Synchronized
    fun onBidLost(unit: BiddingUnit) {
        if (unit !== bidding.currentRequest) return
        bidding.currentRequest = null
        bidding.requestJob.cancel()
        settings.requestIndex++
        requestNext()
    }

    // A bidding unit's winner loads like a waterfall agent (it takes over the request in flight).
    @Synchronized
    fun loadAgent(agent: MediationAgent) {
        // No identity check: the winner replaces whatever was in flight. requestIndex stays on the
        // bidding unit, so a failing winner moves past that unit.
        bidding.currentRequest = null
        bidding.requestJob.cancel()
        agent.adType = adType
        agent.manager = this
        onCreated(agent)
        request = agent
        agent.requestAd()
    }

    fun handleError(agent: MediationAgent, error: Exception) {
        LogUtils.log(Log.ERROR, logTag(), "[${agent.network}] Show error: $error")
    }

    // The show cycle is over: the next ad loads.
    fun finish() = load()

    fun onAgentFinished(agent: MediationAgent) {
        // An error-delayed agent stays pooled and undisposed; only a later call after its delay
        // removes it.
        if (agent.errorUntil > System.currentTimeMillis()) return
        ready.remove(agent)
        agent.disposeAd()
    }

    // A unit built for a new config takes over the previous one's loaded ads and its request in flight.
    @Synchronized
    protected fun takeOver(previous: MediationController) {
        // Only the pool, the request and the bid round move over. requestIndex starts at 0 for the
        // new units, so a taken-over request that fails moves on to the new list's second unit.
        ready.addAll(previous.ready)
        request = previous.request
        (ready + listOfNotNull(request)).forEach { it.manager = this }
        bidding.currentRequest = previous.bidding.currentRequest?.also { (it as BiddingUnit).manager = this }
    }

    @Synchronized
    fun destroy() {
        // The agent in flight is only dropped, not disposed, so its later callbacks fail the
        // identity checks.
        ready.forEach { it.disposeAd() }
        ready.clear()
        request = null
    }
}

class AdUnitController(type: AdType, config: ConfigData, ecpm: FloatArray?, previous: AdUnitController?) :
    MediationController(type, config) {
    init {
        // The new unit keeps the previous unit's manager along with its loaded and in-flight ads.
        manager = previous?.manager
        previous?.let { takeOver(it) }
    }

    /**
     * Returns a new unit; the caller has to use it in place of this one.
     */
    fun updateConfig(config: ConfigData, ecpm: FloatArray?) = AdUnitController(adType, config, ecpm, this)

    fun isAdReady(manager: SdkInitController) = nextAgent() != null
}

class BannerController(config: ConfigData, @JvmField val view: BannerAdView) : MediationController(AdType.Banner, config) {
    /**
     * Like updateConfig: a new controller for the same view, with manager set before the takeover.
     */
    fun applyConfig(config: ConfigData, ecpm: FloatArray?) = BannerController(config, view).also { it.manager = manager; it.takeOver(this) }

    /**
     * Banner agents never enter the pool, so load is not held back by loaded banners; each view is
     * wrapped in a BannerContent with flag 2 and handed to BannerLoadTask.
     */
    override fun onLoaded(agent: MediationAgent) = post(BannerLoadTask(view, pendingAd = BannerContent(agent).apply {
        holder.view = (agent as MediationBannerAgent).view
        flags = 2
    }))

    /**
     * Runs before requestAd, so the agent has the view's banner size when it loads.
     */
    override fun onCreated(agent: MediationAgent) {
        (agent as MediationBannerAgent).size = view.size
    }

    override fun onNoFill() = post(BannerLoadTask(view, error = LoadError(1001), notifyError = true))

    /**
     * Posted with no delay, so the view work runs on the main thread and outside this controller's
     * lock.
     */
    private fun post(task: Runnable) = TaskScheduler.mainThread.post(0, task)
}
