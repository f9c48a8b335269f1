/*
 * Shared Yandex helpers. They hold the adapter parameters sent with banner requests, bidder tokens
 * and request configurations, build a request configuration from the targeting profile, and map
 * load errors and impression revenue onto a MediationAgent.
 */
package com.velvovik.adapters.yandex

import com.velvovik.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import core.AdsSettings
import org.json.JSONObject

internal object YandexUtils {
    val extraParams = hashMapOf(
        "adapter_network_name" to "cas",
        "adapter_version" to "27.8.1.0",
        "adapter_network_sdk_version" to "3.9.9"
    )

    fun createRequestConfig(id: String, biddingData: String?): AdRequestConfiguration {
        val requestConfig = AdRequestConfiguration.Builder(id)

        val profile = AdsSettings.targeting
        val age = profile.age
        if (age > 0) {
            requestConfig.setAge(age.toString())
        }
        when (profile.gender) {
            1 -> requestConfig.setGender("male")
            2 -> requestConfig.setGender("female")
        }
        profile.location?.let { requestConfig.setLocation(it) }
        biddingData?.let { requestConfig.setBiddingData(it) }

        requestConfig.setParameters(extraParams)
        return requestConfig.build()
    }

    fun reportLoadError(agent: MediationAgent, error: AdRequestError) {
        // Codes 2, 3 and 4 map to the agent's codes 6, 2 and 3. Code 2 and any unlisted code keep
        // Yandex's description.
        when (error.code) {
            2 -> agent.onAdFailedToLoad(error.description, 6)
            3 -> agent.onAdFailedToLoad(2)
            4 -> agent.onAdFailedToLoad(3)
            else -> agent.onAdFailedToLoad(error.description, 0)
        }
    }

    fun reportRevenue(agent: MediationAgent, data: ImpressionData?) {
        try {
            if (data != null && data.rawData.isNotEmpty()) {
                // optDouble yields NaN when revenueUSD is absent. So {"revenueUSD":0.0012} reports
                // 0.0012, while a missing field falls through.
                val revenueUSD = JSONObject(data.rawData).optDouble("revenueUSD")
                if (!revenueUSD.isNaN()) {
                    agent.onAdRevenuePaid(revenueUSD, 0)
                    return
                }
            }
        } catch (e: Throwable) {
            // Bad JSON is logged as a warning and still ends in the no-argument revenue call
            // below, so the impression is reported either way.
            agent.warning(e.toString())
        }
        agent.onAdRevenuePaid()
    }

}
