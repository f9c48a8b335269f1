/*
 * Tests MraidMethodHandler, which is built from a target object and an integer role and behaves
 * very differently depending on both. Its roles cover plugin method routing, channel registration,
 * MRAID resize, window insets, text-input sessions, expression evaluation, shadows, bitmaps and a
 * few small adapters. Each test builds the real collaborator, wraps it in H with the matching
 * role, and checks the collaborator's state afterwards. Results of call come back as lists, with
 * errors as error: strings and NI for unknown methods. CountingImm replaces InputMethodManager so
 * that restartInput calls can be counted.
 */
package com.velvovik.adapters.exchange.rendering.mraid.methods

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.*
import android.os.Looper
import android.renderscript.RenderScript
import android.view.*
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import cache.AdCache
import com.facebook.ads.AdView
import com.velvovik.adapters.exchange.rendering.utils.helpers.call
import com.velvovik.adapters.exchange.rendering.views.webview.AdWebView
import com.velvovik.adapters.exchange.rendering.views.webview.mraid.*
import com.velvovik.internal.consent.SheetBehavior
import compat.WindowInsetsWrapper
import div.*
import entries.AdEntry
import evaluable.*
import executors.MessageExecutor
import expression.*
import holders.AdHolder
import io.flutter.plugin.editing.TextInputPlugin
import io.flutter.plugin.localization.LocalizationPlugin
import io.flutter.plugin.text.ProcessTextPlugin
import java.io.*
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import layout.ChildLayoutParams
import loading.LoadContext
import mediation.LoadRequest
import methodchannel.*
import operators.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import plugins.PluginBinding
import records.AdRecord
import resize.ResizeController
import support.InsetsCallback
import textinput.*
import widget.ShadowAwareView

private typealias H = MraidMethodHandler

/**
 * Robolectric shadow that counts restartInput calls in a shared static counter, so a test must
 * reset it before counting.
 */
@Implements(InputMethodManager::class)
class CountingImm : ShadowInputMethodManager() {
    @Implementation override fun restartInput(view: View) { restarts++ }
    companion object { var restarts = 0 }
}

@RunWith(RobolectricTestRunner::class)
class MraidMethodHandlerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A text input plugin bound to a fresh view and the input method service.
     */
    private fun plugin() = TextInputPlugin(View(ctx), ctx.getSystemService(InputMethodManager::class.java)!!)
    /**
     * Puts the top inset on one inset type mask and the bottom on another, so top and gesture
     * bottom can be set independently.
     */
    private fun insets(top: Int, bottom: Int) = WindowInsetsWrapper(
        WindowInsets.Builder().setInsets(7, Insets.of(0, top, 0, 0)).setInsets(32, Insets.of(0, 0, 0, bottom)).build())
    private inline fun <reified T : Throwable> fails(crossinline f: () -> Unit): T = assertThrows(T::class.java) { f() }
    /**
     * Unchecked cast so that compareValues can take boxed longs as Comparable<Any?>.
     */
    @Suppress("UNCHECKED_CAST") private fun c(x: Any) = x as Comparable<Any?>

    @Test fun localization() {
        val h = H(PluginBinding(LocalizationPlugin(ctx)), 20)
        val m = "Localization.getStringResource"
        // The key resolves in the given locale, or in the default without one. A missing key gives
        // the JSON error text, and an unknown method gives NI.
        assertEquals(listOf("Annuler", "Cancel", "error:No value for key", "NI"), call(h, m, JSONObject("""{"key":"android:string/cancel","locale":"fr"}""")) +
            call(h, m, JSONObject("""{"key":"android:string/cancel"}""")) + call(h, m, JSONObject()) + call(h, "x"))
        // A binding with no plugin returns an empty list rather than an error.
        assertEquals(listOf<Any?>(), call(H(PluginBinding(null), 20), m, JSONObject()))
    }

    @Test fun processTextAndNavigation() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tr = ComponentName(ctx, "com.ex.Tr")
        // Registers one activity that handles ACTION_PROCESS_TEXT for plain text, so the query has
        // something to find.
        shadowOf(ctx.packageManager).run { addActivityIfNotPresent(tr); addIntentFilterForActivity(tr, IntentFilter(Intent.ACTION_PROCESS_TEXT).apply { addDataType("text/plain") }) }
        val h = H(PluginBinding(ProcessTextPlugin(act)), 21)
        val q = "ProcessText.queryTextActions"
        // The query result is keyed by handler class name. An unknown class name gives an error,
        // and an unknown method gives NI.
        assertEquals(listOf(setOf("com.ex.Tr"), "error:Text processing activity not found", "NI"), listOf((call(h, q)[0] as Map<*, *>).keys) +
            call(h, "ProcessText.processTextAction", arrayListOf("hello", "x", false)) + call(h, "ProcessText.x"))
        // A known handler is started for result with the text in EXTRA_PROCESS_TEXT.
        call(h, "ProcessText.processTextAction", arrayListOf("hello", "com.ex.Tr", false))
        assertEquals("hello", shadowOf(act).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        // The result is empty both with no plugin and when the handler was built for another role.
        assertEquals(listOf<Any?>(), call(H(PluginBinding(null), 21), q) + call(H(NavigationResponseHandler(), 19), q))
    }

    @Test fun flutterSystemChannels() {
        val ex = MessageExecutor()
        // Sends JSON on a channel and decodes the reply. The marker remains if no reply comes, and
        // a null reply gives null.
        fun send(channel: String, json: String): String? {
            var out: String? = "no reply"
            ex.send(channel, ByteBuffer.wrap(json.toByteArray())) { out = it?.let { b -> String(ByteArray(b.remaining()).also(b::get)) } }
            return out
        }
        // Role 25 registers a navigation handler that answers any method with a JSON list holding
        // null.
        H(ex, 25)
        assertEquals("[null]", send("flutter/navigation", """{"method":"x","args":null}"""))
        // Role 24 creates a basic message channel named flutter/system.
        assertEquals("flutter/system", (H(ex, 24).target as messagechannel.BasicMessageChannel).name)
        H(ex, 23)
        assertEquals("no reply", send("flutter/scribe", """{"method":"Scribe.x"}""")) // registered; no scribe set
        PluginBinding(ex, 20)
        assertEquals("no reply", send("flutter/localization", """{"method":"x"}""")) // registered; no plugin set
    }

    @Test fun resizeProperties() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = AdWebView(act)
        act.setContentView(FrameLayout(act).apply { addView(web) })
        // Current bounds are 320 x 50 inside a 480 x 800 maximum area.
        val mc = MraidController(web, LayoutState(Rect(0, 0, 320, 50), Rect(0, 0, 480, 800)))
        val rc = ResizeController(mc, web)
        val h = H(rc, 0)
        // Parses the properties, runs the posted resize and returns the last JavaScript sent to
        // the web view.
        fun resize(json: String): String { h.onPropertiesReceived(json); shadowOf(Looper.getMainLooper()).idle(); return shadowOf(web).lastEvaluatedJavascript }
        // Valid properties resize the web view to 300 x 250 and move it to 10, 20. The
        // controller's layout state object is reused, not copied.
        resize("""{"width":300,"height":250,"offsetX":10,"offsetY":20,"allowOffscreen":false}""")
        assertSame(mc.layoutState, rc.layoutState)
        assertEquals(listOf(300, 250, 10f, 20f), listOf(web.layoutParams.width, web.layoutParams.height, web.x, web.y))
        // Malformed JSON logs the parse failure and falls back to a zero-sized resize. That size
        // is below the 50 x 50 minimum, so it is reported as an MRAID error event.
        assertTrue(resize("{").startsWith("mraid.fireErrorEvent(\"Resize must be at least 50x50")) // ResizeTask(0, 0, 0, 0, true)
        // Failures are logged under the Resize tag with the exception text.
        h.onFailure(Exception("boom"))
        val logs = ShadowLog.getLogsForTag("Resize").map { it.msg }
        assertTrue("resize: x, y, width, height: 10 20 300 250" in logs)
        assertTrue(logs.any { it.startsWith("Failed to get resize values from JSON for MRAID: org.json.JSONException: End of input at character 1 of {") })
        assertTrue(logs.any { it.startsWith("executeGetResizeProperties failed: java.lang.Exception: boom") })
    }

    @Test fun insetsListeners() {
        val v = View(ctx).apply { layoutParams = ViewGroup.MarginLayoutParams(10, 10); layout(0, 0, 10, 10) }
        // With 200 and a parent height of 1000, the collapsed offset is 1000 - 200 = 800 when not
        // fitting to contents.
        val b = SheetBehavior(WeakReference(v), 200).apply { fitToContents = false; parentHeight = 1000 }
        val w = insets(24, 48)
        // The callback returns the same insets. It stores top 24 and gesture bottom 48, recomputes
        // the collapsed offset and requests layout.
        assertSame(w, H(InsetsCallback(b, true), null).onApplyWindowInsets(v, w))
        assertEquals(listOf(24, 48, 800, 1), listOf(b.insetTop, b.gestureInsetBottom, b.collapsedOffset, if (v.isLayoutRequested) 1 else 0))
        b.fitToContents = true; b.fitToContentsOffset = 850
        // With fitToContents on, the collapsed offset takes fitToContentsOffset, 850.
        H(InsetsCallback(b, true), null).onApplyWindowInsets(v, w)
        assertEquals(850, b.collapsedOffset)
        val lone = SheetBehavior(null, 200).apply { parentHeight = 1000 }
        // Without a view, insetTop is still stored, but the collapsed offset stays 0.
        H(InsetsCallback(lone, true), null).onApplyWindowInsets(v, w)
        assertEquals(listOf(24, 0), listOf(lone.insetTop, lone.collapsedOffset))

        val cl = CoordinatorLayout(ctx)
        val child = SheetBehavior(null, 0)
        cl.addView(View(ctx).apply { fitsSystemWindows = true
            // The child's behavior receives the insets the layout dispatches to fitsSystemWindows
            // children, which sets its insetTop to 24.
            layoutParams = ChildLayoutParams(1, 1).apply { behavior = H(InsetsCallback(child, false), null) } })
        val h = H(cl, 0)
        val top = insets(24, 0)
        // A non-zero top inset is kept as lastInsets, turns on the status bar background and makes
        // the layout draw.
        assertSame(top, h.onApplyWindowInsets(cl, top))
        assertTrue(cl.lastInsets === top && cl.drawStatusBarBackground && !cl.willNotDraw() && child.insetTop == 24)
        // A zero top inset turns the background off and lets the layout skip drawing again.
        h.onApplyWindowInsets(cl, insets(0, 0))
        assertTrue(!cl.drawStatusBarBackground && cl.willNotDraw())
        cl.setWillNotDraw(false)
        h.onApplyWindowInsets(cl, insets(0, 0)) // equal insets: nothing changes
        assertFalse(cl.willNotDraw())
    }

    @Test @Config(shadows = [CountingImm::class]) fun textInputSession() {
        val t = plugin()
        val h = H(t, 0)
        val old = t.editable
        val start = EditState("x", 0, 0, -1, -1)
        val cfg = InputConfiguration(InputConfiguration.Autofill(start))
        t.lastClientRect = Rect()
        // Starting a session targets client 7 with type 2 and stores the configuration. It marks
        // input for restart, drops the client rect, and swaps in a new editable seeded from the
        // autofill state; the old editable loses its listener.
        h.startInputSession(7, cfg)
        assertTrue(t.inputTarget.type == 2 && t.inputTarget.id == 7 && t.configuration === cfg && t.restartInputPending && t.lastClientRect == null)
        assertTrue(t.editable.state === start && t.editable.listeners == listOf(t) && old.listeners.isEmpty())
        CountingImm.restarts = 0
        // Every update stores the state, clears the restart flag and is checked against the
        // running restart count.
        fun update(s: EditState, restarts: Int) {
            h.updateEditingValue(s)
            assertTrue(t.lastKnownEditingState === s && t.editable.state === s && !t.restartInputPending && restarts == CountingImm.restarts)
        }
        // The pending restart from session start causes the first restart.
        update(EditState("hello", 0, 0, 1, 3), 1)
        // The composing text at 1..3 is el in both hello and yellow, so there is no restart.
        update(EditState("yellow", 0, 0, 1, 3), 1)
        // The composing text changes from el to al, which triggers one more restart.
        update(EditState("hallo", 0, 0, 1, 3), 2)
        // Losing the composing region also forces a restart.
        update(EditState("hallo", 0, 0, -1, -1), 3)
        update(EditState("x", 0, 0, 0, 1), 3) // old state has no composing region
    }

    @Test @Config(qualifiers = "xhdpi") fun clipRect() {
        val t = plugin()
        // A 4 x 4 identity matrix in column-major order, with translation 10, 20 in elements 12
        // and 13.
        val m = DoubleArray(16).apply { this[0] = 1.0; this[5] = 1.0; this[10] = 1.0; this[15] = 1.0; this[12] = 10.0; this[13] = 20.0 }
        // A 100 x 50 rect moved by 10, 20 covers 10..110 by 20..70, and at xhdpi this doubles to
        // 20, 40, 220, 140.
        H(t, 0).setClipRect(100.0, 50.0, m)
        assertEquals(Rect(20, 40, 220, 140), t.lastClientRect)
        m[12] = 0.0
        // 50.6 x 2 = 101.2 comes out as 102, so the right edge is rounded up.
        H(t, 0).setClipRect(50.6, 50.0, m)
        assertEquals(102, t.lastClientRect!!.right)
    }

    @Test fun expressions() {
        val sig = FunctionSignature(listOf(FunctionArgument(EvaluableType.INTEGER), FunctionArgument(EvaluableType.NUMBER)))
        // Each value is converted to its argument's type, with the last type repeating. 1 stays a
        // Long, while 2 and 3 become Doubles.
        assertEquals(listOf(1L, 2.0, 3.0), H.coerceListTypes(sig, arrayListOf(1L, 2L, 3L)))
        // Values that cannot take the declared type pass through unchanged.
        assertEquals(listOf("a", true), H.coerceListTypes(sig, arrayListOf("a", true)))
        assertEquals("Unable to find type for null", fails<EvaluationException> { H.coerceListTypes(sig, arrayListOf(null)) }.message)
        // Integer, unlike Long, has no expression type, so the lookup fails and names the class.
        assertEquals("Unable to find type for java.lang.Integer", fails<EvaluationException> { H.coerceListTypes(sig, arrayListOf(1)) }.message)

        assertEquals(listOf(true, true, false, false), listOf(LessOperator, LessOrEqualOperator, GreaterOrEqualOperator, GreaterOperator)
            .map { H.compareValues(it, c(1L), c(2L)) })
        // An operator subclass outside the four known ones matches no when branch.
        fails<NoWhenBranchMatchedException> { H.compareValues(object : ComparisonOperator() {}, c(1L), c(2L)) }

        val h = H(Any(), 0)
        fun ev(f: () -> Any?) = object : Evaluable() { override fun eval(evaluator: H) = f() }
        assertEquals(5L, h.evaluateExpression(ev { 5L }))
        val cause = IllegalArgumentException()
        // Other exceptions are wrapped with an empty message and the original as cause. An
        // EvaluationException is rethrown as the same object.
        val e = fails<EvaluationException> { h.evaluateExpression(ev { throw cause }) }
        assertTrue(e.message == "" && e.cause === cause)
        val own = EvaluationException("own", null)
        assertSame(own, fails<EvaluationException> { h.evaluateExpression(ev { throw own }) })
    }

    @Test fun shadowElevation() {
        val r = object : ExpressionResolver {}
        val v = View(ctx)
        // Each case starts from elevation 9 so that a reset to 0 is visible.
        fun elevation(spec: ShadowSpec?): Float { v.elevation = 9f; H.setViewElevation(r, v, spec); return v.elevation }
        val on = ShadowSpec(Expression.Constant(true), null)
        // An enabled shadow with no second value gets the dimension resource. No spec, a non-null
        // second value or a disabled shadow gives 0.
        assertEquals(listOf(ctx.resources.getDimension(0x7f0700bd), 0f, 0f, 0f),
            listOf(on, null, ShadowSpec(Expression.Constant(true), Any()), ShadowSpec(Expression.Constant(false), null)).map(::elevation))
        var got: ShadowSpec? = null
        val aware = object : View(ctx), ShadowAwareView {
            override fun applyShadow(resolver: ExpressionResolver, view: View, spec: ShadowSpec?) { got = spec }
        }.apply { elevation = 3f }
        // A ShadowAwareView receives the spec itself, and its elevation is left alone.
        H.setViewElevation(r, aware, on)
        assertTrue(got === on && aware.elevation == 3f)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun bitmaps() {
        // Red then blue becomes blue then red, and the result carries density 160.
        val flipped = H.flipHorizontally(Bitmap.createBitmap(intArrayOf(Color.RED, Color.BLUE), 2, 1, Bitmap.Config.ARGB_8888))
        assertEquals(listOf(Color.BLUE, Color.RED, 160), listOf(flipped.getPixel(0, 0), flipped.getPixel(1, 0), flipped.density))
        val h = H(RenderScript.create(ctx))
        val b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // Radius 0 returns the input bitmap itself.
        assertSame(b, h.blurBitmap(b, 0))
        val blurred = h.blurBitmap(b, 10)
        assertTrue(blurred !== b && !blurred.isMutable && blurred.width == 200 && blurred.height == 100)
        // Radius 50 gives a half-size result, 100 x 50.
        val big = h.blurBitmap(b, 50)
        assertEquals(listOf(100, 50), listOf(big.width, big.height))
    }

    @Test fun smallRoles() {
        val f = File.createTempFile("upload", null).apply { writeText("hello") }
        val files = H(f, 0)
        // c() opens a new channel on every call, and size 5 is the length of hello.
        val ch = files.c()
        assertTrue(ch.size() == 5L && ch !== files.c())
        fails<FileNotFoundException> { H(File(f.path + ".missing"), 0).c() }

        val it = H(listOf("a", "b").iterator())
        // len() reads 0 after both items are taken.
        assertEquals(listOf("a", "b", false, 0), listOf(it.next(), it.next(), it.hasNext(), it.len()))

        var calls = 0
        val ad = object : AdView(ctx) { override fun onConfigurationChanged(c: Configuration) { calls++ } }
        H(ad, 0).onConfigurationChanged(Configuration())
        assertEquals(0, calls) // the View-level method runs, not the override

        val cache = AdCache()
        val ads = mapOf(8 to AdHolder(), 11 to AdEntry(), 0 to AdRecord())
        // Each kind (8, 11 and 0) stores its own ad object in the shared cache under its request
        // id.
        ads.forEach { (kind, a) -> H(LoadContext(cache, LoadRequest("req-$kind"), a), kind).onAdLoaded() }
        ads.forEach { (kind, a) -> assertSame(a, cache.loadedAds["req-$kind"]) }
    }
}
