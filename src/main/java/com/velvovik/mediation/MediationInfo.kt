package com.velvovik.mediation

import org.json.JSONObject

// A network's config for one unit: {"network": name, "id": placement, "endpoint": bid URL}.
open class MediationInfo(@JvmField val network: String = "", @JvmField val config: JSONObject = JSONObject())
