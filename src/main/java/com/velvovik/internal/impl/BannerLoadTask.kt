/*
 * Applies one banner load result on the dispatcher. It first releases the request content. An
 * error goes either to banner.reportError or to the listener. A success installs the new ad in
 * place of the current one and then notifies the listener.
 */
package com.velvovik.internal.impl

import ads.LoadError
import com.velvovik.internal.content.BannerContent
import logging.LogUtils

class BannerLoadTask(
    val banner: BannerAdView,
    val adRequest: BannerContent? = null,
    val error: LoadError? = null,
    val notifyError: Boolean = false,
    val pendingAd: BannerContent? = null
) : Runnable {

    override fun run() {
        adRequest?.release(banner)

        val error = error
        if (error != null) {
            if (notifyError) {
                banner.reportError()
            } else {
                banner.adListener?.onAdViewFailed(banner, error)
            }
            return
        }
        // pendingAd is preferred over the current ad; when both are null there is nothing to
        // install.
        val ad = pendingAd
            ?: banner.currentAd
            ?: return

        banner.loading.set(false)
        banner.currentAd?.let { old ->
            if (old != ad) {
                // An old ad with the same key is cancelled and detached from its view instead of
                // released. An old ad with a different key is released.
                if (old.key == ad.key) {
                    old.cancel()
                    old.holder.view = null
                } else {
                    old.release(banner)
                }
            }
        }

        banner.currentAd = ad
        banner.pendingError = false
        // Clears the flag bit with value 2 on the installed ad.
        ad.flags = ad.flags and (2.inv())
        // Listener exceptions are logged, so afterLoad still runs.
        try {
            banner.adListener?.onAdViewLoaded(banner)
        } catch (e: Throwable) {
            LogUtils.log(e, "BannerView On Banner ready: ", e)
        }
        banner.afterLoad()
    }
}
