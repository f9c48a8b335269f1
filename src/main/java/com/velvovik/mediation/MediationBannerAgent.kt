/*
 * Banner or native agent: holds the requested size, an optional ad view and native content, and
 * builds centered layout params sized in pixels.
 */
package com.velvovik.mediation

import ads.BannerSize
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.roundToInt

abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId) {
    var size = BannerSize(320, 50)
    open val view: View? get() = null
    @JvmField var nativeContent: MediationNativeAdContent? = null

    fun setCreativeIdentifier(id: String?) { creativeIdentifier = id }

    fun onNativeAdLoaded(content: MediationNativeAdContent) {
        // The content is set before onAdLoaded notifies the controller.
        nativeContent = content
        onAdLoaded()
    }

    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        val d = context.resources.displayMetrics.density
        // dp times density, rounded: 320x50 at density 2.625 gives 840x131.
        return FrameLayout.LayoutParams((size.width * d).roundToInt(), (size.height * d).roundToInt(), Gravity.CENTER)
    }
}
