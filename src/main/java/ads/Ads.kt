/*
 * Declares the ad SDK's shared types: ad types with bit flags, banner sizes, load errors with
 * looked-up messages, show listeners, consent settings and the AdManager contract for enabling,
 * loading, showing and releasing ads.
 */
package ads

import android.app.Activity
import com.velvovik.adapters.exchange.rendering.utils.helpers.CallbackQueue
import flutterbridge.ConsentFlowListener
import util.AdUtils

typealias AdCallback = AdContentListener
typealias ConsentFlowState = ConsentFlow

/**
 * Each flag is a distinct bit, so several types combine into one int mask; for example,
 * Interstitial and Rewarded give 2 | 4 = 6.
 */
enum class AdType(private val flag: Int) {
    Banner(1), Interstitial(2), Rewarded(4), Native(8), AppOpen(64);

    fun toFlag(): Int = flag
}

data class BannerSize(@JvmField val width: Int, @JvmField val height: Int, @JvmField val mode: Int = 0) {
    /**
     * Only mode 2 counts as inline; the default 0 does not.
     */
    fun isInline(): Boolean = mode == 2
}

/**
 * The message is looked up from the code once, at construction.
 */
class LoadError(@JvmField val code: Int) {
    @JvmField
    val message: String = AdUtils.errorOf(code)
}

abstract class AdBase

interface AdContentListener {
    fun onShown(ad: AdInfo)
    fun onShowFailed(message: String?)
    fun onClicked()
    fun onComplete()
    fun onClosed()
    fun onAdRevenuePaid(ad: AdInfo)
}

/**
 * shouldShow defaults to true, the dismiss listener to none, and forceTesting starts false.
 */
class ConsentFlow(@JvmField val shouldShow: Boolean = true, @JvmField val dismissListener: ConsentFlowListener? = null) {
    @JvmField
    var forceTesting = false
}

interface AdManager {
    fun isEnabled(type: AdType): Boolean
    fun isRewardedAdReady(): Boolean
    fun isInterstitialReady(): Boolean
    fun showRewardedAd(activity: Activity?, callback: AdCallback?)
    fun showInterstitialAd(activity: Activity?, callback: AdCallback?)
    fun loadInterstitial()
    fun loadRewarded()
    fun refresh()
    fun release()
    fun getAdCallbacks(): CallbackQueue
    fun isTestAdMode(): Boolean
    fun getManagerId(): String
    fun enqueueCallback(callback: AdCallback)
    fun setEnabled(type: AdType, enabled: Boolean)
}
