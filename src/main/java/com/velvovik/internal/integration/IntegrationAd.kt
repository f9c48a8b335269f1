/*
 * A house agent base that loads at once and shows a caller-made view over the activity's decor
 * view until it is tapped; IntegrationAd shows a given widget this way.
 */
package com.velvovik.internal.integration

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.I1_2
import com.velvovik.internal.mediation.UnitSettings
import com.velvovik.mediation.MediationAgent

// A house agent that puts its view over the activity; a tap on it closes the ad.
open class ViewAd(private val makeView: (Activity) -> View) : MediationAgent("house") {
    init {
        network = "CAS"
    }

    /**
     * No fetch: loaded is reported as soon as the ad is requested.
     */
    override fun requestAd() = onAdLoaded()

    override fun showAd(activity: Activity) {
        // Called on every show; IntegrationAd's lambda returns the same widget each time.
        val view = makeView(activity)
        val root = activity.window.decorView as ViewGroup
        root.addView(view)
        view.setOnClickListener {
            root.removeView(view)
            onAdClosed()
        }
        // Shown is reported after the view is attached, and closed follows its first tap.
        onAdShown()
    }
}

// Shown when ads are blocked: the integration widget.
class IntegrationAd(widget: I1_2, settings: UnitSettings, request: Bundle) : ViewAd({ widget })
