// Stand-in for the AppLovin SDK's internal native ad classes.
package com.applovin.impl.sdk.nativeAd

import com.applovin.sdk.record

class AppLovinNativeAdImpl

class b_2 { companion object { @JvmStatic fun f(x: b_2?, ad: AppLovinNativeAdImpl?) = record(x, ad) } }
