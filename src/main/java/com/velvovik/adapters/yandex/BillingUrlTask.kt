/*
 * Pings a billing URL once over a GET request with 10 second connect and read timeouts; any error
 * is logged as a warning and dropped.
 */
package com.velvovik.adapters.yandex

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

internal class BillingUrlTask(private val url: String, private val attempt: Int) : Runnable {
    override fun run() {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10000
            c.readTimeout = 10000
            // Reading the code sends the request and waits for the status; the body is never read.
            c.responseCode
            c.disconnect()
        } catch (t: Throwable) {
            Log.println(Log.WARN, "CAS.AI", "Billing url failed: $t")
        }
    }
}
