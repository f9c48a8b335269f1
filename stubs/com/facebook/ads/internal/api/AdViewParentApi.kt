// Stand-in for the Facebook Audience Network AdViewParentApi.
package com.facebook.ads.internal.api

import android.content.res.Configuration

interface AdViewParentApi {
    fun onConfigurationChanged(config: Configuration)
}
