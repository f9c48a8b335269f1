/*
 * Builds the native ad view once a native ad has loaded, then tells the agent that the load
 * succeeded. For type 10 it wraps the loaded NativeAd and fills a CASNativeView with one vertical
 * column of new asset views. It then binds the ad to them and hands the view to the agent. Other
 * types only report success. Anything thrown along the way is reported as a load failure with code
 * 0.
 */
package tasks

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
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
                    // The template: one column of the asset views that bindAdView maps.
                    val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; view.addView(this) }
                    // add appends a view to the column and returns it, so each asset field gets
                    // the view that was just added.
                    fun <T : View> add(v: T) = v.also { column.addView(it) }
                    fun text() = add(TextView(context))
                    view.iconView = add(ImageView(context))
                    view.headlineView = text()
                    view.advertiserView = text()
                    view.adLabelView = text()
                    view.bodyView = text()
                    view.storeView = text()
                    view.priceView = text()
                    view.reviewCountView = text()
                    view.callToActionView = text()
                    // A media or feedback view gets its own frame only when the ad content creates
                    // one; when none is created, the field stays null.
                    fun slot(v: View?) = v?.let { add(FrameLayout(context).apply { addView(it) }) }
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
