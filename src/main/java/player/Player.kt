/*
 * Minimal player event plumbing and playback state. Events reach listeners as an integer kind with
 * an optional time and data. ListenerSet delivers each event at once, and AnalyticsCollector wraps
 * events to fill in a missing time. ExoPlayerCore swaps in a new PlaybackState in applyState, then
 * fires timeline and position events. A concatenated timeline delegates to whichever child holds
 * the uid. MessageTarget flags a processed message and wakes threads waiting on it.
 */
package player

import android.view.Surface
import source.MediaPeriodKey
import video.MediaSource
import java.util.concurrent.CopyOnWriteArrayList

// Kinds: 0 timeline changed, 11 position discontinuity / video disabled, 19 video format changed,
// 24 audio disabled, 25 video source changed.
fun interface PlayerListener { fun onEvent(kind: Int, time: EventTime?, data: Any?) }

class ListenerSet {
    /**
     * Copy-on-write, so a listener may add or remove listeners during delivery; the change applies
     * from the next event.
     */
    @JvmField val listeners = CopyOnWriteArrayList<PlayerListener>()

    // Nothing batches events here, so a queued event reaches the listeners at once.
    fun queueEvent(flag: Int, event: Event) = listeners.forEach(event::invoke)

    /**
     * One delivery step, invoked once for each listener.
     */
    fun interface Event { fun invoke(listener: PlayerListener) }
}

class ReleaseEvent(private val source: MediaSource?) : ListenerSet.Event {
    /**
     * Sends the source, possibly null, as data under kind 25, with no time.
     */
    override fun invoke(listener: PlayerListener) = listener.onEvent(25, null, source)
}

class EventCallback(private val kind: Int) : ListenerSet.Event {
    /**
     * Sends only the kind fixed at construction, with null time and data.
     */
    override fun invoke(listener: PlayerListener) = listener.onEvent(kind, null, null)
}

data class EventTime(val realtimeMs: Long, val period: MediaPeriodKey?)

class MediaPeriodQueue { @JvmField var readingPeriod: MediaPeriodKey? = null }

class AnalyticsCollector {
    @JvmField val queue = MediaPeriodQueue()
    @JvmField val listeners = ListenerSet()
    /**
     * Stamps the event with elapsedRealtime, time since boot that wall-clock changes do not
     * affect.
     */
    fun eventTimeFor(period: MediaPeriodKey?) = EventTime(android.os.SystemClock.elapsedRealtime(), period)
    /**
     * Uses the period currently being read, which may be null.
     */
    fun readingEventTime() = eventTimeFor(queue.readingPeriod)
    // An event that carries no time of its own reaches the listeners with the one given.
    fun dispatch(eventTime: EventTime, flag: Int, event: ListenerSet.Event) =
        listeners.queueEvent(flag) { l -> event.invoke { kind, time, data -> l.onEvent(kind, time ?: eventTime, data) } }
}

// Periods by uid; the window starts offsetUs before the first period.
open class Timeline(@JvmField val uids: List<Any?> = emptyList(), @JvmField val offsetUs: Long = 0) {
    open fun isEmpty() = uids.isEmpty()
    /**
     * The uid is ignored: a plain timeline has one offset for all its periods.
     */
    open fun fillWindow(uid: Any?, window: Window) = window.also { it.offsetUs = offsetUs }
    class Window { @JvmField var offsetUs = 0L }
}

class ConcatenatedTimeline(vararg children: Timeline) : Timeline() {
    @JvmField val timelines = children
    /**
     * A concatenation with no children, or with only empty ones, is empty.
     */
    override fun isEmpty() = timelines.all { it.isEmpty() }
    /**
     * first throws NoSuchElementException when no child holds the uid; if several children hold
     * it, the earliest wins.
     */
    override fun fillWindow(uid: Any?, window: Window) = timelines.first { uid in it.uids }.fillWindow(uid, window)
}

class MediaPeriodHolder(@JvmField var timeline: Timeline)

class PlaybackState(
    @JvmField val timeline: Timeline, @JvmField val periodId: MediaPeriodKey,
    @JvmField val startPositionUs: Long, @JvmField val positionUs: Long
)

class PlaybackUpdate(
    @JvmField val state: PlaybackState, @JvmField val ackCount: Int, @JvmField val positionChanged: Boolean = false,
    @JvmField val positionReason: Int = 0, @JvmField val flagChanged: Boolean = false, @JvmField val flagReason: Int = 0
)

class TrackSelection

class ExoPlayerCore(@JvmField var state: PlaybackState, @JvmField val periodHolders: List<MediaPeriodHolder>) {
    @JvmField var pendingAcks = 0
    @JvmField var pendingReason = 0
    @JvmField var hasPendingDiscontinuity = false
    @JvmField var pendingFlagReason = 0
    @JvmField var maskingIndex = 0
    @JvmField var maskingPositionMs = 0L
    @JvmField var positionUs = 0L
    @JvmField val scratchWindow = Timeline.Window()
    @JvmField var currentMediaSource: MediaSource? = null
    @JvmField val listeners = ListenerSet()
    @JvmField val analytics = AnalyticsCollector()
    @JvmField var trackSelection: TrackSelection? = null
    @JvmField var outputSurface: Surface? = null

    fun setOutputSurface(surface: Surface) { outputSurface = surface }

    fun applyState(
        state: PlaybackState, timelineReason: Int, flagReason: Int, seekProcessed: Boolean, positionChanged: Boolean,
        positionReason: Int, positionUs: Long, ignoredIndex: Int, repeatItem: Boolean
    ) {
        // Timelines compare by reference, since Timeline defines no equals, so a new object with
        // the same uids still counts as changed.
        val timelineChanged = state.timeline != this.state.timeline
        // State is replaced before any event fires, so a listener reading state during delivery
        // sees the new one.
        this.state = state
        if (timelineChanged) listeners.queueEvent(0) { it.onEvent(0, null, timelineReason) }
        if (positionChanged) {
            // positionUs is updated only when positionChanged is true; otherwise the old value
            // stays, even if state.positionUs differs.
            this.positionUs = positionUs
            // The timeline event goes out first, so a change to both gives kind 0, then kind 11.
            listeners.queueEvent(11) { it.onEvent(11, null, positionReason) }
        }
    }
}

class PlayerWrapper(@JvmField val player: ExoPlayerCore)

class MessageRunner

class PlaybackException(message: String?) : Exception(message)

/**
 * Carries a message for a target, along with processing flags that are updated under this object's
 * lock.
 */
class MessageTarget(@JvmField val target: Target, @JvmField val messageType: Int, @JvmField val messagePayload: Any?) {
    @JvmField var isProcessed = false
    @JvmField var isDelivered = false

    @Synchronized
    fun markProcessed(delivered: Boolean) {
        // Delivered sticks once set: a later call with false does not clear it.
        isDelivered = isDelivered or delivered
        // Both flags are set while the lock is held and before notifyAll, so a woken waiter sees
        // them.
        isProcessed = true
        (this as Object).notifyAll()
    }

    /**
     * handleMessage may throw PlaybackException to report failure.
     */
    fun interface Target {
        @Throws(PlaybackException::class)
        fun handleMessage(messageType: Int, payload: Any?)
    }
}
