package tasks

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.velvovik.adapters.yandex.YandexNativeAd
import com.velvovik.adapters.yandex.YandexNativeAdLoader
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.CASNativeView
import com.yandex.mobile.ads.nativeads.NativeAd

class NativeAdLoadedTask(
    private val type: Int, private val ad: Any, private val context: Context, private val agent: MediationBannerAgent
) : Runnable {
    override fun run() {
        try {
            when (type) {
                10 -> {
                    val content = YandexNativeAd().also { it.nativeAd = ad as NativeAd }
                    val view = CASNativeView(context)
                    fun slot(v: View?) = v?.let { FrameLayout(context).apply { addView(it); view.addView(this) } }
                    view.mediaView = slot(content.createMediaView(context))
                    view.adChoicesView = slot(content.createFeedbackView(context))
                    content.bindAdView(view)
                    (agent as YandexNativeAdLoader).view = view
                }
            }
            agent.onAdLoaded()
        } catch (t: Throwable) {
            agent.onAdFailedToLoad(t.toString(), 0)
        }
    }
}
