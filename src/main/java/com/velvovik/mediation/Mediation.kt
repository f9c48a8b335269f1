package com.velvovik.mediation

import android.content.Context
import org.json.JSONException

typealias NetworkAdapter = MediationAdapter

interface MediationCallback {
    fun onMediationInitialized(wrapper: MediationAdapter)
}

abstract class MediationAppOpen {
    // Reports null when loaded, else a LoadError code.
    abstract fun load(context: Context, done: (Int?) -> Unit)
}

abstract class RequestUnit {
    @Throws(JSONException::class)
    abstract fun beginRequest()

    abstract fun onRequestTimeout()
}
