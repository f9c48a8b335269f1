/*
 * Builds the AdInfo record reported for one paid impression. Network, identifiers and price come
 * from a MediationAgent or from explicit values. The revenue for that impression is fixed once, at
 * construction. The secondary constructors divide the agent's cpm by 1000 before passing it in,
 * and getCpm multiplies by 1000 again. Impression depth, lifetime revenue and adapter version are
 * read from Services on every call, not stored.
 */
package com.velvovik.internal.content

import ads.AdInfo
import ads.AdType
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationAgent
import text.TextChecks

class AdRevenueInfo(
    private val adType: AdType,
    network: String,
    private val identifier: String,
    private val creativeIdentifier: String?,
    private val priceAccuracy: Int,
    cpmValue: Double
) : AdInfo {

    /**
     * Revenue is zero when priceAccuracy is 2. Otherwise cpmValue is scaled by revenueRatio when
     * bit 0x200 of the analytics mode is set, and rounded to six decimals. For example,
     * 0.0012345678 with ratio 1 becomes 1234.5678, then 1235, then 0.001235.
     */
    private val revenue = if (priceAccuracy == 2) 0.0 else {
        Services.analytics.run {
            val ratio = if ((mode and 0x200) == 0x200) revenueRatio else 1f
            Math.rint((cpmValue * ratio) * 1e6) / 1e6
        }
    }

    // AdMob units with a path-style identifier are reported as DSPExchange
    private val network: String =
        if (network == "AdMob" && TextChecks.hasChar(identifier, '/')) "DSPExchange" else network

    /**
     * The agent's cpm is per thousand impressions, so cpm 2.5 becomes 0.0025 per impression.
     */
    constructor(agent: MediationAgent)
            : this(agent, agent.cpm / 1000.0, agent.priceAccuracy)

    constructor(agent: MediationAgent, cpmValue: Double, accuracy: Int): this(
        agent.adType, agent.network,
        agent.identifier,
        agent.creativeIdentifier,
        accuracy, cpmValue
    )

    override fun getAdType(): AdType = adType

    override fun getNetwork(): String = network

    override fun getIdentifier(): String = identifier

    override fun getCreativeIdentifier(): String? = creativeIdentifier

    override fun getPriceAccuracy(): Int = priceAccuracy

    override fun getImpressionDepth(): Int = Services.impressionDepth

    /**
     * Undoes the per-impression division, so revenue 0.0025 returns 2.5.
     */
    override fun getCpm(): Double = revenue * 1000.0

    /**
     * Services keeps lifetime revenue scaled by a million, so 3500000 is returned as 3.5.
     */
    override fun getLifetimeRevenue(): Double = Services.lifetimeRevenue / 1000000.0

    /**
     * Uses the possibly remapped network to find the adapter. It returns an empty string when
     * there is no adapter, when the version is null, or when anything throws.
     */
    override fun getVersionInfo(): String {
        return try {
            Services.adapters.findAdapter(network)?.let {
                val version = it.getVersionAndVerify()
                if (version != null) {
                    return version
                }
            }
            ""
        } catch (ignored: Throwable) {
            ""
        }
    }
}
