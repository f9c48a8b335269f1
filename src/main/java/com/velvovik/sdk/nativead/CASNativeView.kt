/*
 * A container the app fills with asset views; network code then wraps those views in the network's
 * own ad view.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

open class CASNativeView(context: Context) : FrameLayout(context) {
    var iconView: ImageView? = null
    var headlineView: TextView? = null
    var storeView: TextView? = null
    var callToActionView: TextView? = null
    var priceView: TextView? = null
    var advertiserView: TextView? = null
    var adLabelView: TextView? = null
    var reviewCountView: TextView? = null
    var bodyView: TextView? = null
    var mediaView: ViewGroup? = null
    var adChoicesView: ViewGroup? = null

    // The asset views move into the network's own ad view, which becomes the only child.
    fun addNativeAdView(view: View) {
        // Each pass moves the current first child, so the order is kept. The cast runs only when
        // children exist, so a non-ViewGroup view is accepted only for an empty container.
        while (childCount > 0) getChildAt(0).also { removeViewAt(0); (view as ViewGroup).addView(it) }
        // The network's view fills this container.
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
