// Stand-in for the InMobi SDK's InMobiSdk entry point and its init listener.
package com.inmobi.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

fun interface SdkInitializationListener { fun onInitializationComplete(error: Error?) }

object InMobiSdk {
    private var account: String? = null

    @JvmStatic
    fun init(context: Context, accountId: String, consent: JSONObject?, listener: SdkInitializationListener) =
        Handler(Looper.getMainLooper()).post {
            if (accountId.isBlank()) listener.onInitializationComplete(Error("Invalid account id"))
            else listener.onInitializationComplete(null.also { account = accountId })
        }

    @JvmStatic
    fun getToken(): String = JSONObject().put("account", account).toString()
}
