/*
 * Per-format callbacks that report ad loads through a shared ConsentFlowMethodHandler.
 */
package com.velvovik.plugin.flutter.bridge.manager

import com.velvovik.plugin.flutter.bridge.ConsentFlowMethodHandler

class MediationManagerMethodHandler(handler: ConsentFlowMethodHandler) {
    class AdCallback(@JvmField val handler: ConsentFlowMethodHandler, @JvmField val format: String) {
        /**
         * The format serves as the id, so interstitial sends onAdLoaded with {id: "interstitial"}.
         */
        fun onAdLoaded() = handler.invokeMethod(format, "onAdLoaded", emptyArray())
    }

    @JvmField val interstitialCallback = AdCallback(handler, "interstitial")
    @JvmField val rewardedCallback = AdCallback(handler, "rewarded")
}
