package com.velvovik.internal.impl

import ads.LoadError
import android.content.Context
import android.view.ViewGroup
import com.velvovik.internal.content.BannerContent
import core.BannerView
import java.util.concurrent.atomic.AtomicBoolean

interface AdViewListener {
    fun onAdViewLoaded(view: BannerView)
    fun onAdViewFailed(view: BannerView, error: LoadError)
}

class BannerAdView(context: Context) : BannerView(context) {
    @JvmField
    var adListener: AdViewListener? = null
    @JvmField
    var currentAd: BannerContent? = null
    @JvmField
    val loading = AtomicBoolean()
    @JvmField
    var pendingError = false

    // A failed load is delivered once the view is attached.
    fun reportError() {
        pendingError = true
        if (isAttachedToWindow) flushError()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (pendingError) flushError()
    }

    private fun flushError() {
        pendingError = false
        adListener?.onAdViewFailed(this, LoadError(1001))
    }

    // Shows the current ad's view.
    fun afterLoad() {
        val view = currentAd?.holder?.view ?: return
        if (view.parent === this) return
        (view.parent as? ViewGroup)?.removeView(view)
        removeAllViews()
        addView(view)
    }
}
