/*
 * A banner view that loads through a BannerController kept per banner size in the manager's
 * placementMap. It shows the current BannerContent's view and schedules its own refresh. A load
 * error is held until the view is attached, then delivered to adListener.
 */
package com.velvovik.internal.impl

import ads.BannerSize
import ads.LoadError
import android.content.Context
import android.view.ViewGroup
import com.velvovik.internal.content.BannerContent
import com.velvovik.internal.mediation.BannerController
import com.velvovik.sdk.base.TaskScheduler
import core.BannerView
import global.SdkState
import java.util.concurrent.atomic.AtomicBoolean

interface AdViewListener {
    fun onAdViewLoaded(view: BannerView)
    fun onAdViewFailed(view: BannerView, error: LoadError)
}

class BannerAdView(context: Context, @JvmField val manager: SdkInitController, @JvmField val size: BannerSize) : BannerView(context) {
    @JvmField
    var adListener: AdViewListener? = null
    @JvmField
    var currentAd: BannerContent? = null
    @JvmField
    val loading = AtomicBoolean()
    @JvmField
    var pendingError = false
    private val refresh = Runnable { load() }

    /**
     * Keyed by size only: a second view of the same size reuses the controller built for the
     * first, and that controller keeps the first view.
     */
    fun load() {
        (manager.placementMap.getOrPut(size) { BannerController(manager.settings, this).also { it.manager = manager } } as BannerController).load()
    }

    // A failed load is delivered once the view is attached.
    fun reportError() {
        pendingError = true
        // While detached, the error waits for onAttachedToWindow; several reports before attaching
        // give one delivery.
        if (isAttachedToWindow) flushError()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (pendingError) flushError()
    }

    private fun flushError() {
        // Cleared first, so each report is delivered at most once.
        pendingError = false
        adListener?.onAdViewFailed(this, LoadError(1001))
    }

    // Shows the current ad's view; the next load follows after the refresh interval.
    fun afterLoad() {
        // Removing first keeps at most one refresh pending. With an interval of 30, the next load
        // runs 30000 ms later, and it is scheduled even when there is no view to show.
        TaskScheduler.mainThread.removeCallbacks(refresh)
        TaskScheduler.mainThread.post(SdkState.settings.bannerInterval * 1000, refresh)
        val view = currentAd?.holder?.view ?: return
        // A view already shown here is left alone; otherwise it is taken from its old parent
        // before this banner is emptied and the view is added.
        if (view.parent === this) return
        (view.parent as? ViewGroup)?.removeView(view)
        removeAllViews()
        addView(view)
    }
}
