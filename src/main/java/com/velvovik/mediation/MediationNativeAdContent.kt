/*
 * A loaded native ad's assets: video flag, media image, optional feedback and media views, binding
 * into a CASNativeView, and release.
 */
package com.velvovik.mediation

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.velvovik.sdk.nativead.CASNativeView

abstract class MediationNativeAdContent {
    var hasVideoContent = false
    var mediaImage: Drawable? = null
    open fun createFeedbackView(context: Context): View? = null
    open fun createMediaView(context: Context): View? = null
    abstract fun bindAdView(view: CASNativeView)
    open fun releaseAd() {}
}
