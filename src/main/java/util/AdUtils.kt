/*
 * Static ad helpers: error text for a code, the remaining interstitial wait, cancelling a linked
 * task list, and building a config request id.
 */
package util

import ads.BannerSize
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher
import com.velvovik.internal.content.AdShowController
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CancellableTask
import global.SdkState
import links.ObjectNode
import request.ConfigRequest
import kotlin.math.max

object AdUtils {
    @JvmStatic
    fun errorOf(code: Int) = when (code) {
        0 -> "Internal error"
        2 -> "No internet connection"
        6 -> "Invalid configuration"
        1001 -> "No fill"
        1002 -> "Ad type disabled"
        2001 -> "Interval between impressions not yet passed"
        2002 -> "Another ad already displayed"
        2003 -> "Application paused"
        else -> "Error $code"
    }

    @JvmStatic
    fun typeFlag(size: BannerSize) = 1

    // Milliseconds until the interstitial interval since the last interstitial has passed.
    @JvmStatic
    fun remainingInterstitialDelay(): Long =
        max(0L, SdkState.settings.interstitialInterval * 1000L - (System.currentTimeMillis() - AdShowController.lastShowTime.get()))

    @JvmStatic
    fun requestTimeout(settings: AdsSettingsImpl) = 10000

    // Cancels the tasks of the ObjectNode list (first = task, second = next).
    @JvmStatic
    fun cancelAll(tasks: PlatformDispatcher) {
        // Walks from the head node, cancelling each task before moving to the next.
        var node = tasks.instance as ObjectNode?
        while (node != null) {
            (node.first as CancellableTask).cancel()
            node = node.second as ObjectNode?
        }
        // Clearing the head afterwards leaves no node reachable from the dispatcher.
        tasks.instance = null
    }

    @JvmStatic
    fun acknowledge(agent: MediationAgent) = agent.setContentListener(null)

    @JvmStatic
    fun requestId(r: ConfigRequest) = "cas_config_" + r.managerId
}
