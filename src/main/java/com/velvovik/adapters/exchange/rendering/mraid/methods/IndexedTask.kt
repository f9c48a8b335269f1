/*
 * Fetches the public IP as text from the configured lookup URL and stores it in the target
 * NetworkInfo.
 */
package com.velvovik.adapters.exchange.rendering.mraid.methods

import com.velvovik.internal.services.NetworkInfo
import global.SdkState
import logging.LogUtils
import java.net.URL

// Kind 14: looks up the public IP at the settings' URL and stores it in the NetworkInfo target.
class IndexedTask(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() {
        // When no URL is configured, no request is made.
        val url = SdkState.settings.ipLookupUrl ?: return
        try {
            val ip = URL(url).readText().trim()
            val info = target as NetworkInfo
            // A value containing a colon is stored as ipv6Address and any other as ipv4Address, so
            // only one field is set per run.
            if (ip.indexOf(':') >= 0) info.ipv6Address = ip else info.ipv4Address = ip
        } catch (e: Throwable) {
            // Network, cast and parse failures are all logged with the kind and then swallowed.
            LogUtils.log(e, "Public IP lookup ($kind): ", e)
        }
    }
}
