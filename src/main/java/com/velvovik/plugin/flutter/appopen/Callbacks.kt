/*
 * Load-result and ad-content callback interfaces for the app-open plugin.
 */
package com.velvovik.plugin.flutter.appopen

import ads.AdContentListener
import ads.LoadError

interface LoadCallback {
    fun onAdFailedToLoad(error: LoadError)
    fun onAdLoaded()
}

interface ContentCallback : AdContentListener
