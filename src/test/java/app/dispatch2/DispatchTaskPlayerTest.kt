/*
 * Drives DispatchTask kinds that hand work to player, audio, surface and executor objects, and
 * checks their side effects. core() builds an ExoPlayerCore with n period holders. It registers
 * one PlayerListener both on the player's listeners and on its analytics listeners, so events from
 * either path land in ev as [kind, eventTime, data]. Several tests compare ev in order, so event
 * order is part of what they assert. go runs each task on the test thread, so every effect is
 * visible right after the call.
 */
package app.dispatch2

import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.view.Surface
import androidx.appcompat.app.AppLocalesStorageHelper.SerialExecutor
import audio.AudioTrackManager
import callback.IntCallback
import common.*
import decoding.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.*
import reporting.StringConsumer
import source.MediaPeriodKey
import surface.SurfaceRenderer
import video.*
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DispatchTaskPlayerTest {
    private val ev = mutableListOf<List<Any?>>()
    private fun go(k: Int, t: Any?, p: Any?) = DispatchTask(k, t, p).run()
    private fun core(t: Timeline = Timeline(), n: Int = 0) =
        ExoPlayerCore(PlaybackState(t, MediaPeriodKey("a"), 0, 0), List(n) { MediaPeriodHolder(Timeline()) }).also {
            val l = PlayerListener { k, time, d -> ev += listOf(k, time, d) }
            it.listeners.listeners += l
            it.analytics.listeners.listeners += l
        }

    @Test fun deferredHandOffs() {
        var got: Any? = null
        go(0, MapHandler { got = it }, hashMapOf("k" to "v"))
        assertEquals(mapOf("k" to "v"), got)
        go(1, Timed { 42 }, IntCallback { got = it })
        assertEquals(42, got)
        go(5, StringConsumer { got = it }, "s")
        assertEquals("s", got)
        // Null targets must not throw for kinds 0 and 5; reaching the end of the test is the
        // check.
        go(0, null, null)
        go(5, null, "s")
    }

    @Test fun rendererEvents() {
        val p = core()
        val h = PlayerHolder(PlayerWrapper(p))
        val m = MediaSource()
        go(2, h, m)
        assertSame(m, p.currentMediaSource)
        val reading = MediaPeriodKey("r")
        p.analytics.queue.readingPeriod = reading
        val sel = TrackSelection()
        // This constructor takes no kind number; with a ReuseInfo payload it applies the track
        // selection to the wrapped player.
        DispatchTask(h, sel, ReuseInfo()).run()
        assertSame(sel, p.trackSelection)
        val c = PlayerMessage()
        go(3, h, c)
        assertNull(p.trackSelection)
        go(9, h, c)
        go(2, h, null)
        assertNull(p.currentMediaSource)
        // The events in order are: 25 for the source being set, 19 for the selection, 11 for kind
        // 3, 24 for kind 9, and 25 again when the source is cleared.
        assertEquals(listOf(25, 19, 11, 24, 25), ev.map { it[0] })
        assertSame(m, ev[0][2])
        // The three middle events carry the reading period set on the analytics queue above.
        assertEquals(List(3) { reading }, listOf(1, 2, 3).map { (ev[it][1] as EventTime).period })
        assertSame(c, ev[2][2])
    }

    @Test fun surfaceSwap() {
        val t0 = SurfaceTexture(0)
        val s0 = Surface(t0)
        val r = SurfaceRenderer().apply { surfaceTexture = t0; surface = s0 }
        val ws = List(2) { PlayerWrapper(core()) }
        r.listeners += ws
        val t1 = SurfaceTexture(1)
        // Kind 6 stores the new texture and builds a new surface. It points every listening player
        // at that surface and releases the old one, which is why s0 is no longer valid.
        go(6, r, t1)
        assertSame(t1, r.surfaceTexture)
        ws.forEach { assertSame(r.surface, it.player.outputSurface) }
        assertFalse(s0.isValid)
        // A renderer with no listeners and no previous surface must accept the swap without
        // throwing.
        go(6, SurfaceRenderer(), t1)
    }

    @Test fun playbackInfoUpdate() {
        val p = core(Timeline(listOf("a")), 1).apply { pendingAcks = 2; maskingIndex = 3 }
        val next = Timeline(listOf("b"), 5_000_000)
        val s = PlaybackState(ConcatenatedTimeline(next), MediaPeriodKey("b"), 2_000_000, 0)
        // The first update carries a discontinuity flag. After both updates, positionUs is
        // 7,000,000, which is the state's 2,000,000 plus the new timeline's 5,000,000.
        go(7, p, PlaybackUpdate(s, 1, true, 2))
        go(7, p, PlaybackUpdate(s, 1))
        assertSame(next, p.periodHolders[0].timeline)
        assertEquals(7_000_000, p.positionUs)
        assertFalse(p.hasPendingDiscontinuity)
        // Both events have a null event time, and their data values 1 and 2 come from the first
        // update's arguments.
        assertEquals(listOf(listOf(0, null, 1), listOf(11, null, 2)), ev)
        val empty = PlaybackState(ConcatenatedTimeline(), MediaPeriodKey("b"), 9, 0)
        // An empty timeline resets maskingIndex to -1 and leaves positionUs unchanged.
        go(7, p, PlaybackUpdate(empty, 0))
        assertEquals(-1, p.maskingIndex)
        assertEquals(7_000_000, p.positionUs)
        val two = PlaybackState(ConcatenatedTimeline(next, next), MediaPeriodKey("b"), 0, 0)
        assertThrows(IllegalArgumentException::class.java) { go(7, p, PlaybackUpdate(two, 0)) }
    }

    @Test fun messageDelivery() {
        var got: Any? = null
        val ok = MessageTarget({ t, x -> got = listOf(t, x) }, 7, "x")
        // Kind 8 delivers type 7 and payload x to the target's handler and marks the target both
        // processed and delivered.
        go(8, MessageRunner(), ok)
        assertEquals(listOf(7, "x"), got)
        assertTrue(ok.isProcessed && ok.isDelivered)
        val bad = MessageTarget({ _, _ -> throw PlaybackException("bad") }, 1, null)
        // A PlaybackException from the handler comes back wrapped in a RuntimeException, and the
        // message is still marked processed.
        val e = assertThrows(RuntimeException::class.java) { go(8, MessageRunner(), bad) }
        assertTrue(e.cause is PlaybackException && bad.isProcessed)
    }

    @Test fun audioTrackRelease() {
        val holder = ReleasableHolder()
        // The lock keeps the executor set until read.
        val ex = synchronized(AudioTrackManager.releaseLock) {
            // flush throws here, yet the release still finishes and signals the holder.
            AudioTrackManager.release(object : AudioTrack(3, 44100, 12, 2, 4096, 1) {
                override fun flush() { throw IllegalStateException() } }, holder)
            AudioTrackManager.releaseExecutor
        }
        // The executor shuts itself down once the release is done, and the manager then clears its
        // reference.
        assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(holder.released.block(0))
        assertNull(AudioTrackManager.releaseExecutor)
    }

    @Test fun serialExecutorStep() {
        val pending = ArrayDeque<Runnable>()
        // The inner executor only queues tasks, so the test runs each step by hand.
        val l = SerialExecutor { pending.add(it) }
        l.execute { throw IllegalStateException() }
        l.execute {}
        // pending still holds one task after the first task throws. The next task is therefore
        // scheduled even when the previous one fails.
        assertThrows(IllegalStateException::class.java) { pending.removeFirst().run() }
        assertEquals(1, pending.size)
    }
}
