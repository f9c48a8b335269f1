// Stand-in for the Facebook Audience Network AdView (a RelativeLayout).
package com.facebook.ads

import android.content.Context
import android.content.res.Configuration
import android.widget.RelativeLayout

open class AdView(context: Context) : RelativeLayout(context) {
    private fun superOnConfigurationChanged(config: Configuration) = super.onConfigurationChanged(config)

    companion object {
        // javac's synthetic accessor for AdView's super.onConfigurationChanged.
        @JvmStatic fun `access$001`(adView: AdView, config: Configuration) = adView.superOnConfigurationChanged(config)
    }
}
