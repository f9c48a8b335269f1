// Stand-in for the AppLovin SDK's AppLovinFullscreenActivity.
package com.applovin.adview

import com.applovin.sdk.record

class AppLovinFullscreenActivity {
    companion object { @JvmStatic fun b(activity: AppLovinFullscreenActivity?, value: Long?) = record(activity, value) }
}
