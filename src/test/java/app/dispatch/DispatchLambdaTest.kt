/*
 * Robolectric tests for DispatchLambda, which picks a behavior by kind number and applies it to a
 * target and an argument. The helper d builds the lambda for one target and kind and invokes it
 * once. Each test feeds targets from one area (collections, containers, tasks, views, the error
 * overlay) and checks the value returned or the state left behind. Some tests use the constructor
 * that takes a target, null and a kind, or the one that takes a null target and a host view.
 */
package app.dispatch

import android.app.Activity
import android.graphics.Bitmap
import android.os.*
import android.view.*
import android.widget.*
import androidx.appcompat.widget.AppCompatTextView
import androidx.work.JobListenableFuture
import collections.BaseCollection
import com.google.android.gms.appset.AppSetIdInfo
import com.velvovik.internal.services.AppSetIdHolder
import containers.*
import content.TagRequest
import core.*
import coroutines.PendingContinuation
import declarations.*
import drawables.ScaledBitmapDrawable
import errors.*
import expressions.VariableSubscriptions
import holders.ViewModelHolder
import images.ScalableImageView
import logging.DataTagFilter
import model.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ranges.ValueRange
import render.RenderSession
import scope.*
import state.TagState
import tags.DataTag
import timing.TokenScheduler
import values.FloatEntry
import variables.Variable
import visual.ErrorBindingModel
import widgets.*
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.*
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.*

@RunWith(RobolectricTestRunner::class)
class DispatchLambdaTest {
    private val ctx = RuntimeEnvironment.getApplication()
    // Builds a new lambda for every call, so only the target carries state from one call to the
    // next.
    private fun d(t: Any?, k: Int, p: Any?) = DispatchLambda(t, k)(p)

    // A plain view with a fixed path, used to feed the path-holder kind.
    class PathView(c: android.content.Context, override val path: String?) : View(c), PathHolderView

    @Test fun journalWriteErrorFlag() {
        // Kind 0 marks the journal cache as having write errors when it is given an IOException.
        val c = JournalCache(); d(c, 0, IOException("no space")); assertTrue(c.hasWriteErrors)
    }

    @Test fun collectionsBuildAndPrint() {
        // Kind 1 appends the target to the list argument, while kind 8 appends the argument to the
        // target list.
        val l = mutableListOf<Any?>("a"); d("x", 1, l); assertEquals(listOf("a", "x"), l)
        val names = ArrayList<String>(); d(names, 8, "w"); assertEquals(listOf("w"), names)
        val items = mutableListOf<Any?>(7, null)
        // The collection contains itself, and toString prints that element as "(this Collection)"
        // instead of recursing; null prints as "null".
        val c = object : BaseCollection<Any?>() { override val size get() = items.size; override fun iterator() = items.iterator() }
        items.add(c)
        assertEquals("[7, null, (this Collection)]", c.toString())
    }

    @Test fun predicatesAndFilters() {
        // Kind 5 is true when the entry's value lies outside the range: 1.5 gives true, while the
        // end point 1 gives false.
        val r = ValueRange(0f, 1f); assertEquals(true, d(r, 5, FloatEntry(1.5f))); assertEquals(false, d(r, 5, FloatEntry(1f)))
        val hero = View(ctx).apply { transitionName = "hero" }
        // Kind 9 checks whether the entry's view has a transition name in the set, so a view
        // without one gives false.
        assertEquals(true, d(setOf("hero"), 9, mapOf(1 to hero).entries.first()))
        assertEquals(false, d(setOf("hero"), 9, mapOf(1 to View(ctx)).entries.first()))
        val f = DataTagFilter(DataTag("A"))
        // Kind 12 matches a log id whose data tag equals the filter's tag.
        assertEquals(true, d(f, 12, CompositeLogId(DataTag("A")))); assertEquals(false, d(f, 12, CompositeLogId(DataTag("B"))))
    }

    @Test fun pathHolderWalk() {
        // Kind 14 maps each path to the last view seen with it and answers false for a path
        // holder. A null path adds nothing, and a view that is not a path holder answers true.
        val m = LinkedHashMap<Any?, Any?>(); val again = PathView(ctx, "0/a")
        assertEquals(false, d(m, 14, PathView(ctx, "0/a"))); d(m, 14, PathView(ctx, "0/b"))
        assertEquals(false, d(m, 14, PathView(ctx, null))); d(m, 14, again)
        assertEquals(true, d(m, 14, View(ctx)))
        // Putting "0/a" again keeps its first position, because LinkedHashMap keeps insertion
        // order when a value is replaced.
        assertEquals(listOf("0/a", "0/b"), m.keys.toList()); assertSame(again, m["0/a"])
    }

    @Test fun variableChangeNotification() {
        val s = VariableSubscriptions(); var runs = 0
        s.dependentKeys["n"] = mutableSetOf("e1", "e2")
        s.cachedValues.putAll(mapOf("e1" to 1, "e2" to 2, "e3" to 3))
        // The observer clears dependentKeys during notification, yet e1 and e2 both lose their
        // cached values and the observer runs only once.
        s.observers["e1"] = mutableListOf({ runs++; s.dependentKeys.clear() })
        d(s, 3, Variable("n"))
        // A variable with no dependents leaves the cache unchanged.
        d(s, 3, Variable("none"))
        assertEquals(mapOf("e3" to 3), s.cachedValues); assertEquals(1, runs)
        val got = mutableListOf<String>()
        // Kind 6 on a controller and kind 7 on a source pass the name to their declaration
        // listeners, in call order.
        val vc = VariableController().apply { declarationListeners.add { got += it } }
        val vs = VariableSource().apply { declarationListeners.add { got += "s:$it" } }
        d(vc, 6, "n"); d(vs, 7, "n"); assertEquals(listOf("n", "s:n"), got)
    }

    @Test fun taskAndFutureCompletion() {
        val t = ScopedTask(lazy { TaskResource() })
        // With null, kind 4 leaves the job pending and never creates the lazy resource.
        d(t, 4, null); assertFalse(t.job.isDone); assertFalse(t.resource.isInitialized())
        val x = IllegalStateException("x"); val res = t.resource.value
        // With a throwable, kind 4 completes the job with TaskFailure and closes the resource.
        d(t, 4, x); assertEquals(TaskFailure(x), t.job.get()); assertTrue(res.closed)
        // Under kind 10, a CancellationException cancels the underlying future.
        val c = JobListenableFuture(); d(c, 10, CancellationException()); assertTrue(c.underlying.isCancelled)
        // Any other exception fails the future with its cause, so the IOException inside the
        // RuntimeException is what surfaces.
        val f = JobListenableFuture(); val io = IOException("io"); d(f, 10, RuntimeException(io)); assertSame(io, runCatching { f.underlying.join() }.exceptionOrNull()?.cause)
        // A null argument throws while the future is still pending, but not once it has completed.
        assertThrows(IllegalArgumentException::class.java) { d(JobListenableFuture(), 10, null) }
        d(JobListenableFuture().apply { underlying.complete(1) }, 10, null)
        var resumed = 0
        val pc = PendingContinuation(Continuation(EmptyCoroutineContext) { resumed++ })
        // Kind 24 resumes the pending continuation exactly once and returns Unit.
        assertEquals(Unit, d(pc, 24, RuntimeException())); assertEquals(1, resumed)
    }

    @Test fun appSetIdListener() {
        // Kind 11 stores the app set id from the info, and clears it when the info is null.
        val h = AppSetIdHolder(); d(h, 11, AppSetIdInfo("abc", 1)); assertEquals("abc", h.appSetId)
        d(h, 11, null); assertNull(h.appSetId)
    }

    @Test fun callbackRemovalByToken() {
        val h = Handler(Looper.getMainLooper()); val tok = mapOf(1 to 1); var ran = ""
        h.postAtTime({ ran += "a" }, tok, SystemClock.uptimeMillis())
        h.postAtTime({ ran += "b" }, mapOf(2 to 2), SystemClock.uptimeMillis())
        // Kind 13 removes the callbacks posted under the given token, so only the callback under
        // the other token runs when the looper idles.
        d(TokenScheduler(h), 13, tok); shadowOf(Looper.getMainLooper()).idle(); assertEquals("b", ran)
    }

    @Test fun renderSessionEnd() {
        // Kind 29 finishes the render session, which sets finishedAt.
        val r = RenderSession(); d(r, 29, "x"); assertTrue(r.finishedAt >= 0)
    }

    @Test fun containerLayoutProperties() {
        val g = GridContainerLayout(ctx)
        // Kind 19 clamps a Long column count into Int range instead of truncating it, so
        // 3,000,000,000 becomes Int.MAX_VALUE.
        d(g, 19, 3_000_000_000L); assertEquals(Int.MAX_VALUE, g.columnCount)
        d(g, 19, 4); assertEquals(4, g.columnCount)
        d(g, 19, -3_000_000_000L); assertEquals(1, g.columnCount) // Int.MIN_VALUE, not a wrapped positive
        // Kinds 17 and 18 map VERTICAL to 1 for orientation and wrap direction.
        val lin = LinearContainerLayout(ctx); d(lin, 17, ContainerOrientation.VERTICAL); assertEquals(1, lin.orientation)
        val wrap = WrapContainerLayout(ctx); d(wrap, 18, ContainerOrientation.VERTICAL); assertEquals(1, wrap.wrapDirection)
        val parent = FrameLayout(ctx); val host = FrameContainerLayout(ctx, null, 0); parent.addView(host)
        // With a null target and a host view, the lambda turns clipping off on the host and on its
        // parent.
        DispatchLambda(null, host)(false); assertFalse(host.clipChildren); assertFalse(parent.clipChildren)
        // A host with no parent is handled without throwing.
        DispatchLambda(null, FrameContainerLayout(ctx, null, 0))(false)
        val ifl = InterceptingFrameLayout(ctx); val ev = MotionEvent.obtain(0, 0, 0, 0f, 0f, 0)
        // Kind 25 sets whether the layout intercepts touch events.
        d(ifl, 25, true); assertTrue(ifl.onInterceptTouchEvent(ev))
        d(ifl, 25, false); assertFalse(ifl.onInterceptTouchEvent(ev))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout
    @Test fun contentSetters() {
        // The new bitmap is a separate copy, so identity checks can tell it apart from the old
        // one.
        val old = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888); val nb = old.copy(old.config!!, false)
        val dr = ScaledBitmapDrawable(old).apply { renderCache = old }
        // Kind 15 swaps in the new bitmap, drops the render cache and flags the drawable for
        // update.
        DispatchLambda(dr, null, 15)(nb); assertSame(nb, dr.bitmap); assertNull(dr.renderCache); assertTrue(dr.needsUpdate)
        val tv = EllipsizedTextView(ctx).apply { maxLines = 1; layoutParams = ViewGroup.LayoutParams(100, -2) }
        // Kind 21 sets the ellipsis and kind 22 sets the text.
        DispatchLambda(tv, null, 21)("…more")
        DispatchLambda(tv, null, 22)("word ".repeat(50))
        tv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0)
        // The first line ends after "word " twice, at 10; taking away the five ellipsis characters
        // keeps "word ".
        assertEquals("word …more", tv.text.toString())
        // Kind 23 maps FIT to FIT_CENTER.
        val iv = ScalableImageView(ctx); DispatchLambda(iv, null, 23)(ImageScale.FIT)
        assertEquals(ImageView.ScaleType.FIT_CENTER, iv.scaleType)
    }

    @Test fun inputEnabledState() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A real activity is needed so the view can take focus.
        val v = InputView(a); a.setContentView(v); assertTrue(v.requestFocus())
        d(v, 20, true); assertTrue(v.isFocused)
        // Kind 20 with false clears focus and disables the view, and true enables it again.
        d(v, 20, false); assertFalse(v.isFocused); assertFalse(v.isEnabled)
        d(v, 20, true); assertTrue(v.isEnabled)
    }

    @Test fun typeArgumentRendering() {
        val int = TypeReference(Int::class, emptyList(), false); val r = TypeReference(List::class, emptyList(), false)
        val other = object : KType {
            override val classifier = null; override val arguments = emptyList<KTypeProjection>()
            override val isMarkedNullable = false; override val annotations = emptyList<Annotation>()
            override fun toString() = "T"
        }
        // Kind 26 renders a type projection as a variance word followed by the class name, with
        // Int boxed.
        assertEquals("out java.lang.Integer", d(r, 26, KTypeProjection.covariant(int)))
        // The star projection renders as "*".
        assertEquals("*", d(r, 26, KTypeProjection.STAR))
        // A type with no classifier is printed through its own toString.
        assertEquals("in T", d(r, 26, KTypeProjection.contravariant(other)))
        val nested = TypeReference(List::class, listOf(KTypeProjection.covariant(int), KTypeProjection.STAR), true)
        // An invariant projection has no variance word; nested arguments are rendered recursively,
        // and a nullable type ends with "?".
        assertEquals("java.util.List<out java.lang.Integer, *>?", d(r, 26, KTypeProjection.invariant(nested)))
    }

    @Test fun errorOverlay() {
        val root = FrameLayout(ctx); val vis = ErrorVisualizer(root, ErrorBindingModel())
        // Kind 27 renders an ErrorModel into the root, either as a counter or, when showDetails is
        // set, as the details view.
        fun show(details: Boolean, e: Int, w: Int) = d(vis, 27, ErrorModel(details, e, w, "E1", "W1"))
        fun counter() = (vis.counterContainer!!.getChildAt(0) as AppCompatTextView)
        show(false, 2, 1)
        val host = vis.counterContainer as FrameContainerLayout
        // The counter sits in a FrameContainerLayout placed first in the root, with its width
        // matching the parent.
        assertSame(host, root.getChildAt(0)); assertEquals(-1, host.layoutParams.width)
        val c = counter(); val lp = c.layoutParams as ViewGroup.MarginLayoutParams
        // With both counts non-zero, the counter shows them as errors/warnings.
        assertEquals("2/1", c.text.toString()); assertEquals(24, lp.width); assertEquals(8, lp.leftMargin)
        assertEquals(12f, c.textSize); assertEquals(4f, c.elevation)
        assertEquals(0x7f0803ad, shadowOf(c.background).createdFromResId)
        // Each combination of non-zero counts selects a different background resource.
        show(false, 2, 0); assertEquals(0x7f0803ac, shadowOf(counter().background).createdFromResId)
        // With no errors, the counter shows only the warning count.
        show(false, 0, 1); assertEquals("1", counter().text.toString())
        assertEquals(0x7f0801bb, shadowOf(counter().background).createdFromResId)
        // With both counts at zero, the counter is removed and the root is left empty.
        show(false, 0, 0); assertNull(vis.counterContainer); assertEquals(0, root.childCount)
        show(true, 1, 1)
        assertEquals(1, root.childCount); val dv = root.getChildAt(0) as ErrorDetailsView
        // The details view lists warnings before errors, separated by a blank line, and leaves out
        // a side that is empty.
        assertEquals("W1\n\nE1", dv.messageView.text.toString())
        show(true, 0, 1); assertEquals("W1", dv.messageView.text.toString())
        show(true, 1, 0); assertEquals("E1", dv.messageView.text.toString())
        // Turning details off removes the details view and restores the counter as the root's only
        // child.
        show(false, 1, 0); assertNull(vis.detailsView); assertEquals(1, root.childCount); assertSame(vis.counterContainer, root.getChildAt(0))
    }

    @Test fun rebindingErrorObserver() {
        val vm = ErrorBindingModel(); val seen = mutableListOf<ErrorModel>(); vm.listener = { seen += it }
        // The dispatcher's instance holds the tag states, keyed by tag id.
        val holder = ViewModelHolder(vm); val states = vm.dispatcher.instance as Map<*, *>
        d(holder, 28, BindingKey(DataTag("t0"), null))
        val s0 = states["t0"] as TagState
        // Kind 28 moves the observer from t0 to t1 and sets t1's payload from the request.
        d(holder, 28, BindingKey(DataTag("t1"), TagRequest("p")))
        val s1 = states["t1"] as TagState
        assertTrue(s0.observers.isEmpty()); assertEquals(setOf(vm.observer), s1.observers); assertEquals("p", s1.payload)
        // Each binding pushed one model with zero counts and empty texts.
        assertEquals(List(2) { ErrorModel(false, 0, 0, "", "") }, seen)
        // Closing the subscription unregisters the observer from the current tag state.
        vm.subscription!!.close(); assertTrue(s1.observers.isEmpty())
    }
}
