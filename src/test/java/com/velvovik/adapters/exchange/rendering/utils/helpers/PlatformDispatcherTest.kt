/*
 * Tests PlatformDispatcher, a class built around many different host objects, usually together
 * with an int, and checks what each resulting dispatcher does. The cases cover raw byte messaging,
 * lazy values, the platform view and stylus method channels, system channel registration, back
 * events, profile installer logging, list reordering and tag state. Method-channel cases go
 * through call, which turns the asynchronous result callback into a list so a whole reply can be
 * checked in one assertion. Logs are read back through ShadowLog. One test rewrites the static
 * Build.VERSION.SDK_INT and restores it in a finally block, because later tests in the same
 * process read it.
 */
package com.velvovik.adapters.exchange.rendering.utils.helpers

import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.window.BackEvent
import androidx.profileinstaller.ProfileInstallReceiver
import channels.*
import com.velvovik.adapters.exchange.rendering.mraid.methods.ScribeHost
import com.velvovik.adapters.exchange.rendering.video.VideoUrlHost
import com.velvovik.adapters.exchange.rendering.views.webview.*
import content.TagRequest
import defaults.DefaultTagValue
import dispatch.ChannelHandler
import engine.MessageDispatcher
import executors.MessageExecutor
import factories.ValueFactory
import io.nekohasekai.libbox.NetworkInterface
import io.flutter.plugin.platform.*
import links.ObjectNode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import platformviews.ViewCreationRequest
import plugins.PluginBinding
import tags.DataTag
import java.nio.ByteBuffer

// Also used by MraidMethodHandlerTest.
internal fun call(h: MethodCallHandler, method: String, args: Any? = null) = ArrayList<Any?>().also { out ->
    h.onMethodCall(MethodCall(method, args), object : MethodResult {
        // Each callback appends exactly one entry, so a handler that answers once gives a
        // one-element list and a handler that never answers gives an empty list; several tests
        // assert on that empty case.
        override fun success(result: Any?) { out += result }
        // Errors become "code:message" strings with the details dropped, so a platform view
        // failure reads "error:java.lang.IllegalStateException: ...".
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { out += "$errorCode:$errorMessage" }
        override fun notImplemented() { out += "NI" }
    })
}

@RunWith(RobolectricTestRunner::class)
class PlatformDispatcherTest {
    /**
     * The handler records the first byte of the message (7) and replies with 9, which the send
     * callback records next. After the handler is cleared, a send still gets its callback, with
     * null, so the list is [7, 9, null].
     */
    @Test fun binaryMessengerFacade() {
        val m = PlatformDispatcher(MessageDispatcher(), 0)
        val got = ArrayList<Any?>()
        m.setMessageHandler("a") { msg, r -> got += msg!!.get().toInt(); r.reply(ByteBuffer.wrap(byteArrayOf(9))) }
        m.send("a", ByteBuffer.wrap(byteArrayOf(7))) { got += it!!.get().toInt() }
        m.setMessageHandler("a", null)
        m.send("a", null) { got += it }
        assertEquals(listOf(7, 9, null), got)
    }

    @Test fun callbacksLazyProviderAndIterator() {
        val host = VideoUrlHost(true)
        // A host built with true fails to handle the URL: handlingUrl stays false and exactly one
        // fallback message is logged under tag j.
        PlatformDispatcher(host, 1).handleExpandPropertiesResult("http://x")
        assertFalse(host.handlingUrl)
        assertEquals("Failed to handleUrl: http://x. Handling fallback", ShadowLog.getLogsForTag("j").single().msg)
        // Malformed JSON such as "{" is caught and logged under tag d with the JSONException text
        // rather than thrown.
        PlatformDispatcher(AdWebViewController(AdWebView(getApplication())), 0).handleExpandPropertiesResult("{")
        assertTrue(ShadowLog.getLogsForTag("d").single().msg.startsWith("handleExpandPropertiesResult: Failed. Reason: org.json.JSONException"))
        var made = 0
        val lazy = PlatformDispatcher(ValueFactory { ++made })
        // Two get calls followed by the counter give [1, 1, 1]: the factory ran once, and its
        // first value is returned on every later call.
        assertEquals(listOf(1, 1, 1), listOf(lazy.get(), lazy.get(), made))
        val ni = NetworkInterface()
        // An iterator host passes hasNext and next straight through, returning the very same
        // NetworkInterface instance.
        val it = PlatformDispatcher(listOf(ni).iterator())
        assertTrue(it.hasNext() && it.next() === ni)
    }

    @Test fun platformViewsChannel() {
        val ctl = PlatformViewsController().apply { synchronizeToNativeViewHierarchy = true }
        val pd = PlatformDispatcher(ChannelHandler(19).apply { delegate = PlatformViewsHandler(ctl) }, 19)
        val create = hashMapOf<String, Any?>("id" to 7, "viewType" to "v", "width" to 100.0, "height" to 50.0, "direction" to 0)
        // create replies with the view id as a Long (7L) and records a ViewCreationRequest under
        // that id, with 0.0 in the two fields the create map does not carry.
        assertEquals(listOf(7L), call(pd, "create", create))
        assertEquals(ViewCreationRequest(7, "v", 0.0, 0.0, 100.0, 50.0, 0, 1, null), ctl.views[7])
        // Creates flagged hybrid or hybridFallback each reply null instead of an id.
        assertEquals(listOf(null, null), call(pd, "create", create + ("id" to 8) + ("hybrid" to true)) +
            call(pd, "create", create + ("id" to 9) + ("hybridFallback" to true)))
        // resize replies with a map of the new width and height.
        assertEquals(listOf(mapOf("width" to 10.0, "height" to 20.0)), call(pd, "resize", mapOf("id" to 7, "width" to 10.0, "height" to 20.0)))
        // touch takes a positional list whose first element is the view id.
        val touch = listOf(7, 1, 2L, 0, 1, null, null, 0, 0, 1.0, 1.0, 0, 0, 0, 0, 5)
        // Each of these five methods replies null. The false argument switches off the
        // controller's synchronizeToNativeViewHierarchy, and dispose removes view 7 from
        // ctl.views.
        assertEquals(listOf(null, null, null, null, null), call(pd, "synchronizeToNativeViewHierarchy", false) +
            call(pd, "touch", touch) + call(pd, "setDirection", mapOf("id" to 7, "direction" to 1)) +
            call(pd, "clearFocus", 7) + call(pd, "dispose", mapOf("id" to 7)))
        assertFalse(ctl.synchronizeToNativeViewHierarchy)
        assertNull(ctl.views[7])
        // After dispose, id 7 is unknown, so offset reports an error whose message starts with the
        // exception class and its text.
        val err = call(pd, "offset", mapOf("id" to 7, "top" to 1.0, "left" to 2.0)).single() as String
        assertTrue(err.startsWith("error:java.lang.IllegalStateException: Trying to use an unknown platform view with id: 7"))
        assertEquals(listOf("NI"), call(pd, "nope"))
        // Without a delegate, ChannelHandler never calls the result, so the list stays empty.
        assertEquals(listOf<Any?>(), call(PlatformDispatcher(ChannelHandler(19), 19), "create", create))
    }

    @Test fun scribeChannel() {
        val imm = getApplication().getSystemService(InputMethodManager::class.java)!!
        val view = View(getApplication())
        val pd = PlatformDispatcher(ScribeHost(ObjectNode(false, imm, view)), 0)
        assertEquals(listOf(null), call(pd, "Scribe.startStylusHandwriting"))
        // The shadow input method manager records the view passed to startStylusHandwriting.
        assertEquals(listOf(view), shadowOf(imm).stylusHandwritingViews)
        val ok = imm.isStylusHandwritingAvailable
        // Both availability methods reply with the manager's own isStylusHandwritingAvailable
        // value, and an unknown method gives NI.
        assertEquals(listOf(ok, ok, "NI"), call(pd, "Scribe.isStylusHandwritingAvailable") + call(pd, "Scribe.isFeatureAvailable") + call(pd, "x"))
        // A ScribeHost built without arguments never answers.
        assertEquals(listOf<Any?>(), call(PlatformDispatcher(ScribeHost(), 0), "Scribe.isFeatureAvailable"))
        val sdk = Build.VERSION.SDK_INT
        try {
            // At SDK level 32, starting handwriting and asking about availability reply with
            // errors naming levels 33 and 34. isFeatureAvailable answers false rather than an
            // error.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
            assertEquals(listOf("error:Requires API level 33 or higher.", "error:Requires API level 34 or higher.", false),
                call(pd, "Scribe.startStylusHandwriting") + call(pd, "Scribe.isStylusHandwritingAvailable") + call(pd, "Scribe.isFeatureAvailable"))
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    }

    @Test fun systemChannelRegistration() {
        val ex = MessageExecutor()
        val replies = ArrayList<String>()
        // Encodes a method call with the standard codec and sends it on the raw dispatcher. Each
        // reply is recorded as its bytes in decimal, space separated, so replies are compared byte
        // for byte.
        fun send(ch: String, method: String, args: Any? = null) =
            ex.dispatcher.send(ch, StandardMessageCodecHolder.INSTANCE.encodeMethodCall(MethodCall(method, args))) { b ->
                replies += ByteArray(b!!.remaining()).also { b.get(it) }.joinToString(" ")
            }
        // Each construction is followed by a send on one system channel. Only sends whose channel
        // got a handler add a reply.
        PlatformDispatcher(ex, 0)
        send("flutter/backgesture", "startBackGesture")
        // The cast picks the constructor overload that takes a BinaryMessenger alone.
        PlatformDispatcher(ex as BinaryMessenger)
        send("flutter/keyboard", "getKeyboardState")
        PlatformDispatcher(ex, 18)
        send("flutter/mousecursor", "activateSystemCursor", mapOf("kind" to "basic")) // no handler set: no reply
        PluginBinding(ex, 21)
        send("flutter/processtext", "ProcessText.queryTextActions") // no plugin set: no reply
        ChannelHandler(ex).delegate = PlatformViewsHandler(PlatformViewsController())
        send("flutter/platform_views", "create", mapOf("id" to 7, "viewType" to "v", "width" to 1.0, "height" to 1.0, "direction" to 0))
        // Three replies arrive, in send order, from the back gesture, keyboard and platform views
        // channels. The mouse cursor and process text sends add nothing.
        assertEquals(listOf("0 0", "0 13 0", "0 4 7 0 0 0 0 0 0 0"), replies)
    }

    @Test fun backEventMapAndDialPadKeys() {
        // touchOffset holds the x and y pair, and EDGE_LEFT maps to swipeEdge 0.
        assertEquals(mapOf("touchOffset" to listOf(10f, 20f), "progress" to 0.5f, "swipeEdge" to 0),
            PlatformDispatcher.createBackEventMap(BackEvent(10f, 20f, 0.5f, BackEvent.EDGE_LEFT)))
        // A NaN coordinate leaves touchOffset null instead of a list.
        assertNull(PlatformDispatcher.createBackEventMap(BackEvent(10f, Float.NaN, 0.5f, 0))["touchOffset"])
        // Three of the key codes count as dial pad keys; 65 does not.
        assertEquals(listOf(true, true, true, false), listOf(53, 35, 42, 65).map { PlatformDispatcher.isDialPadKey(it) })
    }

    @Test fun profileInstallerDiagnostics() {
        val r = ProfileInstallReceiver()
        val pd = PlatformDispatcher(r, 0)
        // Code 7 with an exception logs RESULT_IO_EXCEPTION at error level.
        pd.onInstallResult(7, java.io.IOException())
        // A code with no name, 99, still sets the receiver's resultCode and logs an empty message.
        pd.onInstallResult(99, null)
        assertEquals(99, r.resultCode)
        pd.onInstallResult(1, null)
        pd.onCompressedProfile()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // The log holds one message per call, in call order.
        assertEquals(listOf("RESULT_IO_EXCEPTION", "", "RESULT_INSTALL_SUCCESS", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertEquals(Log.ERROR, logs[0].type)
        assertEquals(1, r.resultCode)
    }

    @Test fun moveToFront() {
        // A singly linked list A, B, C built from ObjectNode, where first holds the value and
        // second holds the next node or null.
        val list = PlatformDispatcher(ObjectNode(false, "A", ObjectNode(false, "B", ObjectNode(false, "C", null))), 0)
        // Walks the second links from the head and joins the first values.
        fun values() = generateSequence(list.instance as ObjectNode?) { it.second as ObjectNode? }.joinToString("") { it.first as String }
        // Moving an existing value unlinks its node and puts it at the head, so ABC becomes BAC.
        list.moveToFront("B")
        assertEquals("BAC", values())
        // A value not in the list gets a new head node, so BAC becomes DBAC.
        list.moveToFront("D")
        assertEquals("DBAC", values())
    }

    @Test fun tagStateRegistryAndAdStore() {
        val reg = PlatformDispatcher(11)
        // The first request for tag t creates its state with that request's payload.
        val state = reg.getOrCreateState(DataTag("t"), TagRequest("p"))
        assertEquals("p", state.payload)
        // Asking again with the same tag returns the same object. A null request resets its
        // payload to DefaultTagValue.INSTANCE.
        assertSame(state, reg.getOrCreateState(DataTag("t"), null))
        assertSame(DefaultTagValue.INSTANCE, state.payload)
        // refreshState updates the existing state in place and returns it. For an unknown tag it
        // returns null and creates nothing.
        assertSame(state, reg.refreshState(DataTag("t"), TagRequest("q")))
        assertEquals("q", state.payload)
        assertNull(reg.refreshState(DataTag("u"), null))
        val store = cache.AdCache()
        val ad = ads.LoadedAd()
        // onAdLoaded files the loaded ad in the cache under the request's key k.
        PlatformDispatcher(loading.LoadContext(store, loading.AdRequest("k"), ad), 0).onAdLoaded()
        assertSame(ad, store.loadedAds["k"])
    }
}
