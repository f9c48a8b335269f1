/*
 * Drives the SDK and then the Flutter plugins end to end under Robolectric, printing each step.
 * run() builds the manager and polls until the init listener flips a local flag. It then loads an
 * interstitial, polls until it is ready, shows it on a freshly set-up activity and polls until it
 * closes or fails. Only after that does flutter() attach the plugins to one MessageExecutor and
 * send messages on their channels. Every poll gives up after ten seconds and the run simply
 * continues.
 */
package example

import ads.AdContentListener
import ads.AdInfo
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.provider.Browser
import channels.MethodCall
import dispatch.ChannelHandler
import executors.MessageExecutor
import io.flutter.plugin.localization.LocalizationPlugin
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsHandler
import io.flutter.plugin.text.ProcessTextPlugin
import messagechannel.MessageCodec
import methodchannel.JsonCallCodec
import methodchannel.JsonMessageFormat
import com.velvovik.internal.impl.InitListener
import com.velvovik.internal.impl.ManagerBuilder
import com.velvovik.internal.impl.SdkInitController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pathprovider.PathProviderPlugin
import plugins.PluginBinding
import sharedpreferences.SharedPreferencesPlugin
import urllauncher.UrlLauncherCodec
import urllauncher.UrlLauncherPlugin
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Plays an app: starts the SDK for the "demo" manager, waits for init, loads and shows an interstitial;
// then plays the Flutter engine over the plugin side. Run with the README's example command; it asserts nothing.
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * Polls cond about every 10 ms for up to 10 s, draining the Robolectric main looper before
     * each sleep so work posted to the main thread can change the condition. cond is checked once
     * more for the printed line, so a condition met on the last pass still reports as reached.
     */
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
        // Captured and set by the init listener; the wait below ends early only once it flips.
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
        // setup() runs the activity through create, start and resume, so the show call gets a
        // resumed activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("[app] showing the interstitial")
        manager.showInterstitialAd(activity, object : AdContentListener {
            override fun onShown(ad: AdInfo) = println("[sdk] onShown: ${ad.network} ${ad.identifier}")
            // A failed show also sets closed, so the wait below ends at once instead of running
            // out its ten seconds.
            override fun onShowFailed(message: String?) = println("[sdk] onShowFailed: $message").also { closed = true }
            override fun onClicked() = println("[sdk] onClicked")
            override fun onComplete() = println("[sdk] onComplete")
            override fun onClosed() = println("[sdk] onClosed").also { closed = true }
            override fun onAdRevenuePaid(ad: AdInfo) = println("[sdk] onAdRevenuePaid: cpm ${ad.cpm}")
        })
        waitUntil("interstitial closed") { closed }
        // Runs after the interstitial wait ends, whether or not the ad actually closed.
        flutter(app, activity)
    }

    // Plays the Flutter engine: one messenger and context, the plugins and the engine's channels attached, Dart-side calls.
    private fun flutter(app: Application, activity: Activity) {
        println("[app] attaching the Flutter plugins")
        // Every plugin and handler below is given this one messenger, and dart() sends through it.
        val engine = MessageExecutor()
        PathProviderPlugin(engine, app)
        SharedPreferencesPlugin(engine, app)
        UrlLauncherPlugin(engine, app)
        ChannelHandler(engine).delegate = PlatformViewsHandler(PlatformViewsController())
        PluginBinding(engine, 20).plugin = LocalizationPlugin(app)
        PluginBinding(engine, 21).plugin = ProcessTextPlugin(activity)
        // Sends one message and blocks up to five seconds for the reply, printing it decoded under
        // the channel's last dotted segment. For example, the path provider call prints as
        // "getTemporaryPath", while "flutter/localization" has no dot and prints whole. The await
        // result is ignored, so a missing reply just times out.
        fun dart(channel: String, codec: MessageCodec, message: ByteBuffer?) {
            val replied = CountDownLatch(1)
            engine.send(channel, message) { println("[dart] ${channel.substringAfterLast('.')}: ${codec.decodeMessage(it)}"); replied.countDown() }
            replied.await(5, TimeUnit.SECONDS)
        }
        // The URL launcher's codec is the standard one plus its two option types, so it serves all three plugins.
        fun pigeon(method: String, vararg args: Any?) =
            dart("dev.flutter.pigeon.$method", UrlLauncherCodec.INSTANCE, UrlLauncherCodec.INSTANCE.encodeMessage(args.toList().ifEmpty { null }))
        // Each pigeon call encodes its arguments as one list, or as null when there are none:
        // getTemporaryPath sends null, and setString sends ["flutter.greeting", "hello"].
        pigeon("path_provider_android.PathProviderApi.getTemporaryPath")
        pigeon("shared_preferences_android.SharedPreferencesApi.setString", "flutter.greeting", "hello")
        // Runs after setString, so the greeting is stored when the "flutter." prefix is read; the
        // second argument is null.
        pigeon("shared_preferences_android.SharedPreferencesApi.getAll", "flutter.", null)
        // Per UrlLauncherApi.launchUrl, the arguments are the URL, the headers map and
        // requireNonBrowser = false.
        pigeon("url_launcher_android.UrlLauncherApi.launchUrl", "https://example.com", mapOf("Referer" to "app"), false)
        // Robolectric records activities started from the application instead of launching them;
        // nextStartedActivity takes the launch intent so its action, data and header bundle can be
        // printed.
        shadowOf(app).nextStartedActivity.let { println("[android] started ${it.action} ${it.data} headers ${it.getBundleExtra(Browser.EXTRA_HEADERS)}") }
        // The localization channel takes a JSON method call rather than the pigeon codec, so the
        // call is encoded with JsonCallCodec and the reply decoded with JsonMessageFormat.
        val call = MethodCall("Localization.getStringResource", mapOf("key" to "android:string/cancel", "locale" to "fr"))
        dart("flutter/localization", JsonMessageFormat.INSTANCE, JsonCallCodec.INSTANCE.encodeMethodCall(call))
    }
}
