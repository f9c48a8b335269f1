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
class b_2(private val campaign: Campaign, private val handler: MBNativeHandler?, @JvmField val owner: c_2) {
    fun d(owner: c_2, size: BannerSize): View? {
        val h = handler ?: return null
        val metrics = owner.context.resources.displayMetrics
        return TextView(owner.context).apply {
            text = campaign.appName
            layoutParams = android.widget.FrameLayout.LayoutParams(
                androidx.appcompat.app.a_2.N(size.width, metrics), androidx.appcompat.app.a_2.N(size.height, metrics))
            h.registerView(this, campaign)
        }
    }
}

// Mintegral native banner: v is the loading SDK handler, handed to the view builder u, which made view w.
class c_2(placementId: String) : MediationBannerAgent(placementId), NativeAdListener {
    @JvmField var v: MBNativeHandler? = null
    @JvmField var w: View? = null
    @JvmField var u: b_2? = null
    override val view get() = w

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        v = MBNativeHandler(placementId).also { it.listener = this; it.load() }
    }

    override fun onAdLoaded(campaigns: List<Campaign>, template: Int) {
        DispatchTask(29, campaigns, this).run()
        if (w != null) onAdLoaded() else onAdFailedToLoad("No view for the campaign", 0)
    }

    override fun onAdLoadError(message: String) = onAdFailedToLoad(message, 6)
}
