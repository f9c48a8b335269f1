/*
 * Holds a loaded Yandex NativeAd and maps it onto a CASNativeView. createFeedbackView and
 * createMediaView supply an ImageView and a MediaView. bindAdView then looks for those kinds of
 * views as the first children of adChoicesView and mediaView, and binds them through a
 * NativeAdViewBinder along with the text and icon views. nativeAd must be set before binding, and
 * releaseAd drops it.
 */
package com.velvovik.adapters.yandex

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import kotlin.math.roundToInt

internal class YandexNativeAd : MediationNativeAdContent() {

    var nativeAd: NativeAd? = null

    override fun createFeedbackView(context: Context): View? {
        val assets = nativeAd?.adAssets ?: return null
        return if (assets.isFeedbackAvailable) {
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // The icon is 15 by 20 dp, rounded to pixels; at density 2.75 that is 41 by 55 px.
                val density = context.resources.displayMetrics.density
                layoutParams = FrameLayout.LayoutParams(
                    (15.0f * density).roundToInt(), (density * 20.0f).roundToInt()
                )
            }
        } else null
    }

    override fun createMediaView(context: Context): View? {
        // No media view is made when the ad has neither video content nor a media image.
        return if (!hasVideoContent && mediaImage == null) null else MediaView(context)
    }

    override fun bindAdView(view: CASNativeView) {
        val nativeAd = nativeAd ?: throw UnsupportedOperationException()

        val context = view.context
        val nativeAdView = NativeAdView(context)
        view.addNativeAdView(nativeAdView)

        val binder = NativeAdViewBinder.Builder(nativeAdView)
            .setIconView(view.iconView)
            .setTitleView(view.headlineView)
            .setDomainView(view.storeView)
            .setCallToActionView(view.callToActionView)
            .setPriceView(view.priceView)
            .setSponsoredView(view.advertiserView)
            .setAgeView(view.adLabelView)

        view.mediaView?.getChildAt(0)?.let { child ->
            (child as? MediaView)?.let { binder.setMediaView(it) }
        }
        view.adChoicesView?.getChildAt(0)?.let { child ->
            (child as? ImageView)?.let { binder.setFeedbackView(it) }
        }
        view.bodyView?.also {
            // A body view whose text equals the ad's warning asset is bound as the warning view
            // instead of the body.
            if (it.text == nativeAd.adAssets.warning) {
                binder.setWarningView(it)
            } else {
                binder.setBodyView(it)
            }
        }
        binder.setReviewCountView(view.reviewCountView)
        nativeAd.bindNativeAd(binder.build())
        nativeAdView.visibility = View.VISIBLE
    }

    override fun releaseAd() {
        // Detaching the listener keeps the released ad from calling back into the agent that
        // loaded it.
        nativeAd?.setNativeAdEventListener(null)
        nativeAd = null
    }
}
