package example

import ads.AdContentListener
import ads.AdInfo
import android.app.Activity
import android.os.Looper
import com.velvovik.internal.impl.InitListener
import com.velvovik.internal.impl.ManagerBuilder
import com.velvovik.internal.impl.SdkInitController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Plays an app: starts the SDK for the "demo" manager, waits for init, loads and shows an interstitial.
// Run with the README's example command; it asserts nothing.
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println(if (cond()) "[app] $what" else "[app] gave up waiting: $what")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        var initialized = false
        println("[app] creating the manager 'demo' for interstitial and rewarded")
        val manager = SdkInitController(ManagerBuilder(app, "demo", 6, InitListener {
            println("[sdk] init listener: country ${it.countryCode}")
            initialized = true
        }))
        waitUntil("initialized") { initialized }
        println("[app] loading an interstitial")
        manager.loadInterstitial()
        waitUntil("interstitial ready") { manager.isInterstitialReady() }
        var closed = false
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("[app] showing the interstitial")
        manager.showInterstitialAd(activity, object : AdContentListener {
            override fun onShown(ad: AdInfo) = println("[sdk] onShown: ${ad.network} ${ad.identifier}")
            override fun onShowFailed(message: String?) = println("[sdk] onShowFailed: $message").also { closed = true }
            override fun onClicked() = println("[sdk] onClicked")
            override fun onComplete() = println("[sdk] onComplete")
            override fun onClosed() = println("[sdk] onClosed").also { closed = true }
            override fun onAdRevenuePaid(ad: AdInfo) = println("[sdk] onAdRevenuePaid: cpm ${ad.cpm}")
        })
        waitUntil("interstitial closed") { closed }
    }
}
