/*
 * ShowTask forwards each ad event one-to-one to an optional callback, so a null callback drops
 * them all. BannerContent ties a banner's view to its timeout timer, and release undoes both.
 */
package com.velvovik.internal.content

import ads.AdCallback
import ads.AdContentListener
import ads.AdInfo
import android.view.View
import com.velvovik.internal.impl.BannerAdView
import com.velvovik.internal.impl.TimeoutTask
import com.velvovik.internal.mediation.AdUnitController

// One show order; it is the show's listener and passes each event on to the caller's callback.
class ShowTask(@JvmField val unit: AdUnitController, @JvmField val callback: AdCallback?) : AdContentListener {
    @JvmField
    var showMode = 0

    override fun onShown(ad: AdInfo) {
        callback?.onShown(ad)
    }

    override fun onShowFailed(message: String?) {
        callback?.onShowFailed(message)
    }

    override fun onClicked() {
        callback?.onClicked()
    }

    override fun onComplete() {
        callback?.onComplete()
    }

    override fun onClosed() {
        callback?.onClosed()
    }

    override fun onAdRevenuePaid(ad: AdInfo) {
        callback?.onAdRevenuePaid(ad)
    }
}

class ViewHolder {
    @JvmField
    var view: View? = null
}

// One loaded or requested banner ad. Flag bit 2: not yet applied to the view.
class BannerContent(@JvmField val key: Any?) {
    @JvmField
    val holder = ViewHolder()
    @JvmField
    var flags = 0
    // Watches the pending load.
    @JvmField
    val timer = TimeoutTask()

    fun cancel() = timer.cancel()

    /**
     * Calling it again only cancels the timer again, since the view is already null.
     */
    fun release(banner: BannerAdView) {
        cancel()
        holder.view?.let { banner.removeView(it) }
        holder.view = null
    }
}
