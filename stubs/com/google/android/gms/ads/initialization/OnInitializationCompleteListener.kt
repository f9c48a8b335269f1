// Stand-in for the Google Mobile Ads SDK's initialization callback types.
package com.google.android.gms.ads.initialization

/**
 * Holds no adapter statuses, unlike the SDK's InitializationStatus.
 */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
