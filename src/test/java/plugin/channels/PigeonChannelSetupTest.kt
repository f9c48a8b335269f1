/*
 * Robolectric tests for PigeonChannelSetup's Flutter channel wiring and its small helpers. Plugins
 * register Pigeon handlers through a PlatformDispatcher built on a MessageDispatcher, and call
 * encodes a request with the standard codec, sends it on the dispatcher and blocks until the reply
 * arrives. Each channel test ends by running the setup method with null, after which the same
 * channel answers null. The remaining tests cover subscriptions, logging and string helpers,
 * typeface choice by weight and template lookup.
 */
package plugin.channels

import android.content.Intent
import android.graphics.Typeface
import android.provider.Browser
import callbacks.Disposable
import com.velvovik.adapters.exchange.rendering.utils.helpers.PlatformDispatcher
import engine.MessageDispatcher
import mediacache.DataSpecWithParams
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pathprovider.*
import sharedpreferences.SharedPreferencesPlugin
import subscriptions.SubscriptionHost
import templateregistry.TemplateRegistry
import templates.*
import typefaces.TypefaceProvider
import urllauncher.*
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
class PigeonChannelSetupTest {
    private val d = MessageDispatcher()
    private val m = PlatformDispatcher(d, 0)
    private val s = PigeonChannelSetup
    private val app = RuntimeEnvironment.getApplication()

    // Sends and waits: task queues answer on their own thread.
    private fun call(ch: String, msg: Any?): Any? {
        val codec = StandardMessageCodec.INSTANCE
        val latch = CountDownLatch(1)
        var out: ByteBuffer? = null
        d.send(ch, codec.encodeMessage(msg)) { out = it; latch.countDown() }
        // Fails the test if no reply comes within 5 seconds.
        assertTrue(latch.await(5, SECONDS))
        return codec.decodeMessage(out)
    }

    @Test fun pathProviderChannels() {
        PathProviderPlugin(m, app)
        val p = "dev.flutter.pigeon.path_provider_android.PathProviderApi."
        // Replies wrap results in a list, so a single path comes back as a one-element list.
        assertEquals(listOf(app.cacheDir.path), call(p + "getTemporaryPath", null))
        // Storage type 8 maps to the downloads folder under external files.
        assertEquals(listOf(listOf(app.getExternalFilesDir("downloads")!!.path)), call(p + "getExternalStoragePaths", listOf(8)))
        s.setupPathProviderChannels(m, null)
        // Setup with null removes the handler, so the channel replies null.
        assertNull(call(p + "getTemporaryPath", null))
    }

    @Test fun sharedPreferencesChannels() {
        SharedPreferencesPlugin(m, app)
        val p = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi."
        assertEquals(listOf(true), call(p + "setInt", listOf("flutter.n", 5)))
        assertEquals(listOf(true), call(p + "setString", listOf("flutter.s", "v")))
        assertEquals(listOf(true), call(p + "setDouble", listOf("flutter.d", 1.5)))
        // The int comes back as a Long, and getAll with the prefix and no allow-list returns all
        // three entries.
        assertEquals(listOf(mapOf("flutter.n" to 5L, "flutter.s" to "v", "flutter.d" to 1.5)), call(p + "getAll", listOf("flutter.", null)))
        // clear with an allow-list removes only the keys it lists.
        call(p + "clear", listOf("flutter.", listOf("flutter.n", "flutter.d")))
        assertEquals(listOf(mapOf("flutter.s" to "v")), call(p + "getAll", listOf("flutter.", null)))
        s.setupSharedPreferencesChannels(m, null)
        assertNull(call(p + "setInt", listOf("flutter.n", 5)))
    }

    @Test fun urlLauncherChannels() {
        UrlLauncherPlugin(m, app)
        val p = "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi."
        val codec = UrlLauncherCodec.INSTANCE
        var reply: Any? = null
        d.send(p + "launchUrl", codec.encodeMessage(listOf("https://a.b", mapOf("h" to "v"), false))) { reply = codec.decodeMessage(it) }
        assertEquals(listOf(true), reply) // no task queue: answered inline
        val intent = shadowOf(app).nextStartedActivity
        // The URL opens as ACTION_VIEW, and its headers go into the browser headers bundle.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://a.b", "v"), listOf(intent.action, intent.dataString, intent.getBundleExtra(Browser.EXTRA_HEADERS)!!.getString("h")))
        s.setupUrlLauncherChannels(m, null)
        assertNull(call(p + "canLaunchUrl", listOf("x")))
    }

    @Test fun subscriptions() {
        val closed = ArrayList<Int>()
        val host = object : SubscriptionHost { override val subscriptions = ArrayList<Disposable>() }
        // null and Disposable.NONE are skipped, so two entries are kept; closing then runs them in
        // order and empties the list.
        listOf(Disposable { closed += 1 }, null, Disposable.NONE, Disposable { closed += 2 }).forEach { s.addSubscription(host, it) }
        assertEquals(2, host.subscriptions.size)
        s.closeSubscriptions(host)
        assertTrue(closed == listOf(1, 2) && host.subscriptions.isEmpty())
    }

    @Test fun loggingStringHelpersAndGuards() {
        s.logWarning(7, "n=", "T")
        s.logInfo(3, "c=", "req")
        // Each call logs the number after its prefix under the given tag.
        assertEquals(listOf("n=7", "c=3"), listOf("T", "req").map { ShadowLog.getLogsForTag(it).single().msg })
        val sb = StringBuilder("x")
        // appendHex writes into the given builder and returns it, so both results read xff, and
        // null parts are written as "null".
        assertEquals(listOf("ab!", "mal5e", "(3,4", "xff", "xff", "anullbnullc"), listOf(s.concatWithChar('!', "a", "b"),
            s.createBuilderWithParts(5, "m", "a", "l", "e").toString(), s.formatIntPair(3, 4, "(", ","), s.appendHex(255, sb),
            sb.toString(), s.createBuilderFromStrings("a", null, "b", null, "c").toString()))
        val hex = Pattern.compile("(\\w+)").matcher("ff").also { it.find() }
        assertEquals(listOf(255, 0x87, 0x180, 0x40), listOf(s.parseGroupInt(hex, 1, 16), s.combineFlags(1, 2, 4), s.maskFlags180(0x1FF), s.maskFlags40(0x7F)))
        s.rejectNonNull(null)
        // rejectNonNull returns on null and throws ClassCastException for any value.
        assertThrows(ClassCastException::class.java) { s.rejectNonNull("x") }
    }

    @Test fun typefaceByWeight() {
        fun tf(style: Int) = Typeface.create(Typeface.DEFAULT, style)
        val p = object : TypefaceProvider {
            override fun getLight() = tf(0)
            override fun getRegular() = tf(1)
            override fun getMedium() = tf(2)
            override fun getBold() = tf(3)
        }
        // Weights below 350 pick light, below 450 regular and below 600 medium, and the rest pick
        // bold, so -5 also falls to bold.
        assertEquals(listOf(0, 1, 1, 2, 2, 3, 3), listOf(349, 350, 449, 450, 599, 600, -5).map { s.selectTypeface(p, it).style })
    }

    @Test fun templateLookupAndContentLength() {
        val t = object : Template {}
        val reg = TemplateRegistry { if (it == "card") t else null }
        val json = JSONObject("{\"a\":1}")
        assertSame(t, s.getTemplate(reg, "card", json))
        // A missing name throws MISSING_TEMPLATE, carrying the JSON as its source.
        val e = assertThrows(TemplateException::class.java) { s.getTemplate(reg, "x", json) }
        assertEquals(TemplateErrorType.MISSING_TEMPLATE, e.reason)
        assertEquals("Template 'x' is missing!", e.message)
        assertSame(json, e.source!!.json)
        assertEquals(1024L, s.getContentLength(DataSpecWithParams(mapOf("exo_len" to byteArrayOf(0, 0, 0, 0, 0, 0, 4, 0)))))
        // Without an exo_len key, the length is -1.
        assertEquals(-1L, s.getContentLength(DataSpecWithParams(mapOf())))
    }
}
