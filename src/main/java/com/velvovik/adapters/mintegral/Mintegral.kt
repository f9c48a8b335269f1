/*
 * Loads a Mintegral native ad for a banner slot. MintegralNativeBannerAgent creates the SDK
 * handler on the main thread and listens to it; when campaigns arrive it runs DispatchTask 29 on
 * the listener's thread and reports loaded only if adView was set by then. MintegralViewBuilder
 * turns a campaign into a text view showing the app name, sized from the banner size and
 * registered with the handler.
 */
package com.velvovik.adapters.mintegral

import ads.BannerSize
import android.view.View
import android.widget.TextView
import app.dispatch2.DispatchTask
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeAdListener
import com.velvovik.mediation.MediationBannerAgent

// Builds the banner-sized view of a campaign and registers it with the SDK handler; no handler, no view.
class MintegralViewBuilder(private val campaign: Campaign, private val nativeHandler: MBNativeHandler?, @JvmField val owner: MintegralNativeBannerAgent) {
    fun buildView(owner: MintegralNativeBannerAgent, size: BannerSize): View? {
        val h = nativeHandler ?: return null
        val metrics = owner.context.resources.displayMetrics
        return TextView(owner.context).apply {
            text = campaign.appName
            // Width and height each go through a_2.N together with the display metrics.
            layoutParams = android.widget.FrameLayout.LayoutParams(
                androidx.appcompat.app.a_2.N(size.width, metrics), androidx.appcompat.app.a_2.N(size.height, metrics))
            h.registerView(this, campaign)
        }
    }
}

// Mintegral native banner: the loading SDK handler is handed to the view builder, which makes the ad view.
class MintegralNativeBannerAgent(placementId: String) : MediationBannerAgent(placementId), NativeAdListener {
    @JvmField var nativeHandler: MBNativeHandler? = null
    @JvmField var adView: View? = null
    @JvmField var viewBuilder: MintegralViewBuilder? = null
    override val view get() = adView

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        // The listener is set before load, so callbacks from load reach this agent.
        nativeHandler = MBNativeHandler(placementId).also { it.listener = this; it.load() }
    }

    override fun onAdLoaded(campaigns: List<Campaign>, template: Int) {
        DispatchTask(29, campaigns, this).run()
        // adView is checked right after the task returns, so the task has to set it synchronously.
        if (adView != null) onAdLoaded() else onAdFailedToLoad("No view for the campaign", 0)
    }

    /**
     * Load errors are reported with the fixed code 6.
     */
    override fun onAdLoadError(message: String) = onAdFailedToLoad(message, 6)
}
