// Stand-in for the AppLovin mediation adapter's ad-view listener.
package com.applovin.mediation.adapters

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.record

class AppLovinAdapterAdViewListener {
    companion object { @JvmStatic fun a(l: AppLovinAdapterAdViewListener?, ad: AppLovinAd?) = record(l, ad) }
}
