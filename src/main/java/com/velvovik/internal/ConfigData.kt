/*
 * Holds a config JSON object and mirrors its keys into typed fields. The constructor and merge
 * both rebuild every field from json through read, so the fields always match the whole object.
 * Missing strings and arrays become null, and missing integers fall back to 0 or -1. A network
 * entry without "id" makes the read throw JSONException.
 */
package com.velvovik.internal

import org.json.JSONException
import org.json.JSONObject

interface ManagedAd {
    fun logName(): String
}

class NetworkConfig(@JvmField val networkId: String, @JvmField var pendingData: Any?)

// Keys are the field names. "networks": [{"id": name, "settings": {..}}]; "Banner", "Interstitial"
// and "Rewarded" list the waterfall units: [{"network": name, "id": placement}].
class ConfigData @Throws(JSONException::class) constructor(@JvmField val json: JSONObject) {
    /**
     * Not set by read, so it survives merge.
     */
    @JvmField var applied = false
    @JvmField var countryCode: String? = null
    @JvmField var countryIso3: String? = null
    @JvmField var ipAddress: String? = null
    @JvmField var remoteTag: String? = null
    @JvmField var remoteSource: String? = null
    @JvmField var productId: String? = null
    @JvmField var privacyPolicy: String? = null
    @JvmField var adUnitId: String? = null
    @JvmField var networks: List<NetworkConfig> = emptyList()
    @JvmField var bannerEcpm: FloatArray? = null
    @JvmField var interstitialEcpm: FloatArray? = null
    @JvmField var rewardedEcpm: FloatArray? = null
    @JvmField var primaryIds: Collection<String>? = null
    @JvmField var excludedIds: Collection<String>? = null
    @JvmField var extraIds: Collection<String>? = null
    @JvmField var sessionTimeout = 0
    @JvmField var bannerRefreshSeconds = -1
    @JvmField var interstitialSeconds = -1
    @JvmField var trialAdFreeSeconds = -1
    @JvmField var trackingMode = 0
    @JvmField var samplingPercent = -1
    @JvmField var consentFlags = 0
    @JvmField var consentFlowMode = -1

    init {
        read()
    }

    // Takes every key that other sets.
    @Throws(JSONException::class)
    fun merge(other: ConfigData) {
        // Keys in other overwrite ours and the rest stay: merging {"sessionTimeout":60} into
        // {"sessionTimeout":30,"adUnitId":"a"} gives 60 and keeps "a".
        for (key in other.json.keys()) json.put(key, other.json.get(key))
        read()
    }

    private fun read() {
        val j = json
        // A missing key gives null; a present one goes through getString.
        fun str(k: String) = if (j.has(k)) j.getString(k) else null
        // Number arrays become FloatArray, each double narrowed to Float.
        fun floats(k: String) = j.optJSONArray(k)?.let { a -> FloatArray(a.length()) { a.getDouble(it).toFloat() } }
        fun strs(k: String) = j.optJSONArray(k)?.let { a -> List(a.length()) { a.getString(it) } }
        countryCode = str("countryCode")
        countryIso3 = str("countryIso3")
        ipAddress = str("ipAddress")
        remoteTag = str("remoteTag")
        remoteSource = str("remoteSource")
        productId = str("productId")
        privacyPolicy = str("privacyPolicy")
        adUnitId = str("adUnitId")
        // Each entry needs an "id"; its "settings" value is kept as is, or null when missing.
        networks = j.optJSONArray("networks")?.let { a ->
            List(a.length()) { a.getJSONObject(it).run { NetworkConfig(getString("id"), opt("settings")) } }
        } ?: emptyList()
        bannerEcpm = floats("bannerEcpm")
        interstitialEcpm = floats("interstitialEcpm")
        rewardedEcpm = floats("rewardedEcpm")
        primaryIds = strs("primaryIds")
        excludedIds = strs("excludedIds")
        extraIds = strs("extraIds")
        // Integers without an explicit default fall back to 0; the others use -1.
        sessionTimeout = j.optInt("sessionTimeout")
        bannerRefreshSeconds = j.optInt("bannerRefreshSeconds", -1)
        interstitialSeconds = j.optInt("interstitialSeconds", -1)
        trialAdFreeSeconds = j.optInt("trialAdFreeSeconds", -1)
        trackingMode = j.optInt("trackingMode")
        samplingPercent = j.optInt("samplingPercent", -1)
        consentFlags = j.optInt("consentFlags")
        consentFlowMode = j.optInt("consentFlowMode", -1)
    }
}
