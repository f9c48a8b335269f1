/*
 * Answers URL launcher requests with ACTION_VIEW intents built from the URL and headers, and
 * registers itself on the channels when constructed. A launch returns true once the activity
 * starts and false when no activity can handle the intent. Capability checks query the package
 * manager.
 */
package urllauncher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import channels.BinaryMessenger
import com.velvovik.adapters.exchange.rendering.sdk.UrlLauncherApi
import plugin.channels.PigeonChannelSetup

// url_launcher_android's plugin: ACTION_VIEW intents carrying the headers as Browser.EXTRA_HEADERS.
class UrlLauncherPlugin(messenger: BinaryMessenger, private val context: Context) : UrlLauncherApi {
    init {
        PigeonChannelSetup.setupUrlLauncherChannels(messenger, this)
    }

    /**
     * Resolves the intent without headers; the result is true when some activity matches it.
     */
    override fun canLaunchUrl(url: String) = view(url, emptyMap()).resolveActivity(context.packageManager) != null

    override fun launchUrl(url: String, headers: Map<String, String>, requireNonBrowser: Boolean) =
        start(view(url, headers).apply { if (requireNonBrowser) addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER) })

    // There is no web-view screen here: the page opens in what takes ACTION_VIEW, as a Custom Tab when allowed.
    override fun openUrlInApp(url: String, allowCustomTab: Boolean, webViewOptions: WebViewOptions, browserOptions: BrowserOptions) =
        start(view(url, webViewOptions.headers).putExtra("enableJavaScript", webViewOptions.enableJavaScript)
            .putExtra("enableDomStorage", webViewOptions.enableDomStorage).apply {
                // When custom tabs are allowed, the custom-tab extras are added, with title
                // visibility set to 1 when showTitle is true and 0 otherwise.
                if (allowCustomTab) putExtras(Bundle().apply { putBinder(CUSTOM_TABS + "SESSION", null) })
                    .putExtra(CUSTOM_TABS + "TITLE_VISIBILITY", if (browserOptions.showTitle) 1 else 0)
            })

    /**
     * Returns true when any installed service handles the custom-tabs service action.
     */
    override fun supportsCustomTabs() =
        context.packageManager.queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0).isNotEmpty()

    override fun closeWebView() = context.sendBroadcast(Intent("close action"))

    /**
     * Headers travel as a Bundle of string pairs, so an empty map gives an empty Bundle.
     */
    private fun view(url: String, headers: Map<String, String>) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .putExtra(Browser.EXTRA_HEADERS, Bundle().apply { headers.forEach { (k, v) -> putString(k, v) } })

    private fun start(intent: Intent) = try {
        // Outside an Activity, the intent needs FLAG_ACTIVITY_NEW_TASK before it can start.
        context.startActivity(if (context is Activity) intent else intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

private const val CUSTOM_TABS = "android.support.customtabs.extra."
