// Stand-in for the AppLovin SDK's internal ad-view controller a_2.
package com.applovin.impl.adview

import android.view.MotionEvent
import android.webkit.WebView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.record

class a_2 {
    companion object {
        @JvmStatic fun o(x: a_2?, ad: AppLovinAd?) = record(x, ad)
        @JvmStatic fun a(x: a_2?, ev: MotionEvent?) = record(x, ev)
        @JvmStatic fun t(x: a_2?, wv: WebView?) = record(x, wv)
    }
}
