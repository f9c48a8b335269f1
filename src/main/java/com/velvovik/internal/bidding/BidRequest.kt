/*
 * Carries the context for a bid, plus a banner size only when one is given.
 */
package com.velvovik.internal.bidding

import ads.BannerSize
import android.content.Context

class BidRequest(@JvmField val context: Context, @JvmField val size: BannerSize? = null)
