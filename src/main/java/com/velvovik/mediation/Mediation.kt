/*
 * Contracts between the mediation core and network code: an init callback, an app-open ad that
 * loads and then shows, and a request unit that the request job starts and may time out.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import org.json.JSONException

interface MediationCallback {
    fun onMediationInitialized(adapter: MediationAdapter)
}

abstract class MediationAppOpen {
    // Reports null when loaded, else a LoadError code.
    abstract fun load(context: Context, done: (Int?) -> Unit)

    // Shows the loaded ad, its events going to the listener it was made with; false when none is loaded.
    abstract fun show(activity: Activity): Boolean
}

abstract class RequestUnit {
    @Throws(JSONException::class)
    abstract fun beginRequest()

    abstract fun onRequestTimeout()
}
