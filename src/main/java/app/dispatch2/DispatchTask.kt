/*
 * Packs a numeric kind, a target object and a payload into one Runnable, so that many unrelated
 * deferred actions can be queued on any executor or handler and later run through a single switch
 * on the kind. Inside run, target and payload are cast back to the types each kind expects, so a
 * task built with mismatched objects fails with a ClassCastException only when it runs, not when
 * it is built. The kinds cover media player state updates and analytics dispatch, surface and
 * audio track replacement or release, ad network callbacks forwarded to static helpers, and ad
 * rendering work such as native ad mapping, VAST duration checks and MRAID geometry reporting.
 * Tasks can chain: kind 27 schedules a new kind 28 task that carries its error as the payload.
 */
package app.dispatch2

import callback.IntCallback

import common.Assertions
import common.ReleasableHolder
import common.Timed

import video.PlayerHolder
import video.MediaSource
import video.ListenerEvent

import surface.SurfaceRenderer

import player.ReleaseEvent
import player.PlayerWrapper
import player.MessageTarget
import player.ConcatenatedTimeline
import player.MediaPeriodHolder
import player.MessageRunner
import player.Timeline
import player.TrackSelection
import player.PlaybackException
import player.EventCallback
import player.ExoPlayerCore
import player.PlaybackUpdate

import audio.AudioTrackManager

import decoding.PlayerMessage
import decoding.ReuseInfo

import source.MediaPeriodKey

import reporting.StringConsumer

import collections.ListUtils

import text.TextFormat

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.webkit.WebView

import androidx.appcompat.app.AppLocalesStorageHelper.SerialExecutor
import androidx.appcompat.app.f_2

import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl
import com.applovin.mediation.adapters.AppLovinAdapterAdViewListener
import com.applovin.sdk.AppLovinAd
import com.velvovik.adapters.admob.AdMobNativeContent
import com.velvovik.adapters.admob.AdMobPaidEventListener
import com.velvovik.adapters.exchange.rendering.video.VideoPlayerView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.logger.IronSourceError
import com.mbridge.msdk.out.Campaign
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

import java.util.Arrays
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runnable that performs one of several deferred actions, selected by [type],
 * on the given [target] with the given [payload].
 */
class DispatchTask : Runnable {
    /**
     * Selects the branch in run; values 0 to 28 have their own branches and every other value
     * takes the last one.
     */
    @JvmField
    val type: Int
    /**
     * Object acted on, whose required type depends on type; run casts it without a check.
     */
    @JvmField
    val target: Any?
    @JvmField
    val payload: Any?

    constructor(type: Int, target: Any?, payload: Any?) {
        // Stores the three values unchanged; nothing here checks that target and payload suit the
        // kind.
        this.type = type
        this.target = target
        this.payload = payload
    }

    // The reuse info is accepted but not stored.
    constructor(target: PlayerHolder?, payload: TrackSelection?, reuseInfo: ReuseInfo?) {
        // Fixed at kind 4, so run stores payload, which may be null, as the player's track
        // selection.
        this.type = 4
        this.target = target
        this.payload = payload
    }

    /**
     * The casts to HashMap<String, String> and CopyOnWriteArrayList<PlayerWrapper> cannot check
     * type arguments at runtime, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
            when (type) {

            // Hands the possibly null map and target to the static handler.
            0 -> MapHandler.handleMap(target as MapHandler?, (payload as HashMap<String, String>?))

            1 -> {
                // Reads the timed source's current value and passes it straight to the callback;
                // nothing is cached.
                val value = (target as Timed).current()
                (payload as IntCallback).onValue(value)
            }

            2 -> {
                val holder = target as PlayerHolder
                val player = holder.wrapper.player
                val source = payload as MediaSource?
                player.currentMediaSource = source
                // The new source is stored on the player before the event carrying it is queued.
                player.listeners.queueEvent(25, ReleaseEvent(source))
            }

            3 -> {
                val holder = target as PlayerHolder
                val counters = payload as PlayerMessage
                synchronized(counters) {}
                val wrapper = holder.wrapper
                val player = wrapper.player
                val analytics = player.analytics
                // The event time is derived from the analytics queue's reading period before
                // dispatch, and the track selection is cleared only after the event has been
                // dispatched.
                val eventTime = analytics.eventTimeFor(analytics.queue.readingPeriod as MediaPeriodKey?)
                analytics.dispatch(eventTime, 1020, ListenerEvent(eventTime, counters, 11))
                player.trackSelection = null
            }

            4 -> {
                val holder = target as PlayerHolder
                val wrapper = holder.wrapper
                val selection = payload as TrackSelection?
                val player = wrapper.player
                player.trackSelection = selection
                val analytics = player.analytics
                // Unlike kind 3, the selection is stored before dispatch and the event time comes
                // from readingEventTime.
                analytics.dispatch(analytics.readingEventTime(), 1017, EventCallback(19))
            }

            // Forwards the possibly null string to the static consumer helper.
            5 -> StringConsumer.consume(target as StringConsumer?, payload as String?)

            6 -> {
                val renderer = target as SurfaceRenderer
                // The old texture and surface are read before being overwritten so they can be
                // released once the new surface is in place.
                val oldTexture = renderer.surfaceTexture
                val oldSurface = renderer.surface
                val texture = payload as SurfaceTexture
                val surface = Surface(texture)
                renderer.surfaceTexture = texture
                renderer.surface = surface
                // Every listener's player switches to the new surface before the old texture and
                // surface are released, so no player is left pointing at a released surface.
                for (listener in renderer.listeners as CopyOnWriteArrayList<PlayerWrapper>) listener.player.setOutputSurface(surface)
                // Safe calls skip release when no earlier texture or surface was stored.
                oldTexture?.release()
                oldSurface?.release()
            }

            7 -> {
                val player = target as ExoPlayerCore
                val playbackUpdate = payload as PlaybackUpdate
                // Pending acknowledgements count down by the update's count, and state is applied
                // only at zero; before that, updates just accumulate reasons. E.g. 2 pending minus
                // an update carrying 1 leaves 1, so nothing is applied yet.
                player.pendingAcks -= playbackUpdate.ackCount
                if (playbackUpdate.positionChanged) {
                    // The discontinuity flag persists across updates until a state is applied,
                    // which clears it.
                    player.pendingReason = playbackUpdate.positionReason
                    player.hasPendingDiscontinuity = true
                }
                if (playbackUpdate.flagChanged) player.pendingFlagReason = playbackUpdate.flagReason
                if (player.pendingAcks == 0) {
                    val timeline = playbackUpdate.state.timeline
                    // Moving from a non-empty timeline to an empty one resets the masking index to
                    // -1 and the masking position to 0.
                    if (!player.state.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingIndex = -1
                        player.maskingPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        // The concatenated timeline's children must match the period holders one
                        // for one; checkArgument throws when the counts differ, and otherwise each
                        // holder receives the child at its own index.
                        val list = Arrays.asList(*(timeline as ConcatenatedTimeline).timelines)
                        Assertions.checkArgument(list.size == player.periodHolders.size)
                        for (index in 0 until list.size) {
                            (player.periodHolders[index] as MediaPeriodHolder).timeline = list[index] as Timeline
                        }
                    }
                    // Keeps the fixed unset value unless a discontinuity is pending and the period
                    // id or start position actually differs.
                    var newPlayingPositionUs: Long
                    var positionChanged = false
                    if (player.hasPendingDiscontinuity) {
                        // The position counts as changed only if the period id or the start position
                        // differs from the current state.
                        positionChanged =
                            playbackUpdate.state.periodId != player.state.periodId ||
                                playbackUpdate.state.startPositionUs != player.state.positionUs
                        if (positionChanged) {
                            // For an empty timeline or an ad period the start position is used as
                            // is; otherwise the window is filled for the period's uid and its
                            // offset is added. E.g. an offset of 5,000,000 µs and a start of
                            // 1,000,000 µs give 6,000,000 µs.
                            newPlayingPositionUs = if (timeline.isEmpty() || playbackUpdate.state.periodId.isAd()) {
                                playbackUpdate.state.startPositionUs
                            } else {
                                val mediaPeriodId = playbackUpdate.state.periodId
                                val mediaPeriodPositionUs = playbackUpdate.state.startPositionUs
                                val timelineWindow = player.scratchWindow
                                // Fills the player's scratch window instead of allocating a new
                                // one for every update.
                                timeline.fillWindow(mediaPeriodId.uid, timelineWindow)
                                timelineWindow.offsetUs + mediaPeriodPositionUs
                            }
                        } else newPlayingPositionUs = -9223372036854775807L
                    } else newPlayingPositionUs = -9223372036854775807L
                    // Cleared before applyState so the next round of updates starts without a
                    // pending discontinuity.
                    player.hasPendingDiscontinuity = false
                    // The flag and position reasons passed here may have been recorded by earlier
                    // updates, not only by this one.
                    player.applyState(playbackUpdate.state, 1, player.pendingFlagReason, false, positionChanged,
                        player.pendingReason, newPlayingPositionUs, -1, false)
                }
            }

            8 -> {
                val message = payload as MessageTarget
                target as MessageRunner
                try {
                    synchronized(message) {}
                    // markProcessed sits in finally, so the message is marked processed even when
                    // its target throws.
                    try {
                        message.target.handleMessage(message.messageType, message.messagePayload)
                    } finally {
                        message.markProcessed(true)
                    }
                } catch (error: PlaybackException) {
                    // A PlaybackException from delivery is logged and rethrown wrapped in a
                    // RuntimeException.
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error)
                    throw RuntimeException(error)
                }
            }

            9 -> {
                val holder = target as PlayerHolder
                val counters = payload as PlayerMessage
                synchronized(counters) {}
                val wrapper = holder.wrapper
                val analytics = wrapper.player.analytics
                // Uses the same event time lookup as kind 3 but dispatches under 1013 and leaves
                // the track selection untouched.
                analytics.dispatch(analytics.eventTimeFor(analytics.queue.readingPeriod as MediaPeriodKey?), 1013, EventCallback(24))
            }

            10 -> {
                val audioTrack = target as AudioTrack
                val releasableHolder = payload as ReleasableHolder
                try {
                    // The bookkeeping in finally runs even if flush or release throws.
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    releasableHolder.markReleased()
                    synchronized(AudioTrackManager.releaseLock) {
                        // Under the shared lock the pending release count is decremented, and only
                        // the release that brings it to zero shuts down and clears the executor.
                        // E.g. with 2 pending, the first finished release leaves 1 and the
                        // executor keeps running.
                        if (--AudioTrackManager.pendingReleases == 0) {
                            AudioTrackManager.releaseExecutor.shutdown()
                            AudioTrackManager.releaseExecutor = null
                        }
                    }
                }
            }

            // Kinds 11 to 13 and 15 to 20 only unpack target and payload, casting both to nullable
            // types, and call a static helper with them.
            11 -> com.ironsource.adapters.yandex.interstitial.b_2.c(target as InterstitialAdLoader?, payload as AdRequestConfiguration?)

            12 -> com.ironsource.adapters.yandex.rewardedvideo.b_2.c(target as RewardedAdLoader?, payload as AdRequestConfiguration?)

            13 -> LevelPlayNativeAd.e(target as LevelPlayNativeAd?, payload as IronSourceError?)

            14 -> {
                val task = payload as Runnable
                val executor = target as SerialExecutor
                try {
                    // The next task is scheduled in finally, so a throwing task still lets the
                    // serial executor's queue advance before the exception propagates.
                    task.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            15 -> AppLovinFullscreenActivity.b(target as AppLovinFullscreenActivity?, payload as Long?)

            16 -> com.applovin.impl.adview.a_2.o(target as com.applovin.impl.adview.a_2?, payload as AppLovinAd?)

            17 -> com.applovin.impl.adview.a_2.a(target as com.applovin.impl.adview.a_2?,
                payload as MotionEvent?)

            18 -> com.applovin.impl.adview.a_2.t(target as com.applovin.impl.adview.a_2?, payload as WebView?)

            19 -> com.applovin.impl.sdk.nativeAd.b_2.f(target as com.applovin.impl.sdk.nativeAd.b_2?,
                payload as AppLovinNativeAdImpl?)

            20 -> AppLovinAdapterAdViewListener.a(target as AppLovinAdapterAdViewListener?,
                payload as AppLovinAd?)

            21 -> {
                val nativeAd: NativeAd = target as NativeAd
                val paidEventListener: AdMobPaidEventListener = payload as AdMobPaidEventListener

                // The paid event listener is attached first; its agent is the object that receives
                // the built content at the end.
                nativeAd.setOnPaidEventListener(paidEventListener)

                // When responseInfo is null, the creative identifier is set to null.
                val responseId: String? = nativeAd.responseInfo?.responseId

                val agent = paidEventListener.agent
                agent.setCreativeIdentifier(responseId)

                val content: AdMobNativeContent = AdMobNativeContent()
                content.nativeAd = nativeAd
                content.headline = nativeAd.headline
                content.body = nativeAd.body
                content.callToAction = nativeAd.callToAction
                // The icon fields stay null when the ad has no icon.
                content.icon = nativeAd.icon?.drawable
                content.iconUri = nativeAd.icon?.uri
                content.starRating = nativeAd.starRating
                content.advertiser = nativeAd.advertiser
                content.store = nativeAd.store
                content.price = nativeAd.price
                content.adLabel = "Ad"

                val mc: MediaContent? = nativeAd.mediaContent
                // With media content, the aspect ratio, video flag and main image come from it.
                // Without it, the first entry of images, if there is one, is used and the ratio is
                // taken from its intrinsic size; e.g. a 1200 by 600 drawable gives 2.0.
                if (mc != null) {
                    content.mediaAspectRatio = mc.aspectRatio
                    content.hasVideoContent = mc.hasVideoContent()
                    content.mediaImage = mc.mainImage
                } else {
                    val image = ListUtils.elementOrNull(nativeAd.images) as NativeAd.Image?
                    if (image != null) {
                        content.mediaImage = image.drawable
                        content.mediaImageUri = image.uri
                    }
                    val drawable: Drawable? = content.mediaImage
                    if (drawable != null)
                        content.mediaAspectRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
                }

                // A height hint of 120 is set only for video content; otherwise the hint is 0.
                content.videoHeightHint = if (content.hasVideoContent) 120 else 0

                // Called only after every field is filled, so the agent never receives partly
                // built content.
                agent.onNativeAdLoaded(content)
            }

            22 -> {
                val message = payload as Message?
                val handler = (target as f_2).b as com.velvovik.adapters.exchange.rendering.mraid.handler.JsResultListener
                try {
                    // Both the message and the value are asserted non-null; a null, like any other
                    // exception from the handler, is reported through onJsError and does not
                    // escape run.
                    handler.onJsResult(message!!.data.getString("value")!!)
                } catch (e: Exception) {
                    handler.onJsError(e)
                }
            }

            23 -> {
                val creativeView = payload as com.velvovik.adapters.exchange.rendering.video.VideoCreativeView
                val tracker = target as com.velvovik.adapters.exchange.rendering.video.VastDurationTracker
                try {
                    // Stops playback once the VAST duration is reached and remembers the last position.
                    val videoPlayerView = creativeView.getVideoPlayerView() ?: return
                    val currentPosition = (videoPlayerView as VideoPlayerView).getCurrentPosition()
                    val vastDuration = tracker.vastDuration
                    val videoDuration = tracker.videoDuration
                    // Only a VAST duration other than -1 can stop playback. E.g. a VAST duration
                    // of 15000 with a position of 15200 stops the video and reports that it ended.
                    if (vastDuration != -1L && currentPosition >= vastDuration) {
                        Log.println(Log.DEBUG,
                            com.velvovik.adapters.exchange.rendering.video.VideoCreativeView::class.java.name,
                            "VAST duration reached, video interrupted. VAST duration:" + tracker.vastDuration +
                                " ms, Video duration: " + videoDuration + " ms")
                        videoPlayerView.stopPlayback()
                        videoPlayerView.listener.onVideoEnded()
                    }
                    // A position of 0 after a positive last position is recorded as the full video
                    // duration rather than 0.
                    if (currentPosition == 0L && tracker.lastPosition > 0L) {
                        tracker.lastPosition = videoDuration
                        return
                    }
                    tracker.lastPosition = currentPosition
                } catch (e: Exception) {
                    // Failures are only logged; an exception before the final assignment leaves
                    // the tracker's last position unchanged.
                    Log.e("a", "Getting currentPosition from VideoCreativeView  failed: " + Log.getStackTraceString(e))
                }
            }

            24 -> {
                val jsInterface = target as com.velvovik.adapters.exchange.rendering.views.webview.mraid.MraidJsInterface
                val context: Context? = jsInterface.context
                val metrics = jsInterface.screenMetrics
                // Screen size is refreshed from display metrics only when a context exists;
                // otherwise the stored screen rects keep their previous values.
                if (context != null) {
                    val displayMetrics: DisplayMetrics = context.resources.displayMetrics
                    val widthPixels = displayMetrics.widthPixels
                    val heightPixels = displayMetrics.heightPixels
                    val screenRect = metrics.screenRect
                    screenRect.set(0, 0, widthPixels, heightPixels)
                    metrics.convertToDp(screenRect, metrics.screenRectDp)
                }
                // A single two-element array is reused for the root view, ad view and default
                // position view locations.
                val location = IntArray(2)
                val view: View? = jsInterface.rootContentView()
                if (view != null) {
                    view.getLocationOnScreen(location)
                    val x = location[0]
                    val y = location[1]
                    val width = view.width
                    val height = view.height
                    val rootRect = metrics.rootViewRect
                    // Rects are built as left, top, left plus width, top plus height; e.g. a view
                    // at (10, 20) sized 300 by 250 gives (10, 20, 310, 270).
                    rootRect.set(x, y, width + x, height + y)
                    metrics.convertToDp(rootRect, metrics.rootViewRectDp)
                }
                val adView = jsInterface.adView
                adView.getLocationOnScreen(location)
                val adX = location[0]
                val adY = location[1]
                val adWidth = adView.width
                val adHeight = adView.height
                val currentRect = metrics.currentAdRect
                currentRect.set(adX, adY, adWidth + adX, adHeight + adY)
                val currentPosition = metrics.currentAdRectDp
                metrics.convertToDp(currentRect, currentPosition)
                jsInterface.defaultPositionView.getLocationOnScreen(location)
                val defaultX = location[0]
                val defaultY = location[1]
                val defaultWidth = jsInterface.defaultPositionView.width
                val defaultHeight = jsInterface.defaultPositionView.height
                val defaultRect = metrics.defaultAdRect
                defaultRect.set(defaultX, defaultY, defaultWidth + defaultX, defaultHeight + defaultY)
                val defaultPosition = metrics.defaultAdRectDp
                metrics.convertToDp(defaultRect, defaultPosition)
                val maxSize = metrics.rootViewRectDp
                // The maximum size is the root view's dp size placed at the origin; with no root
                // view, the previously stored root rect is used.
                metrics.maxSizeRect = Rect(0, 0, maxSize.width(), maxSize.height())
                val bridge = jsInterface.bridge
                val screenSize = metrics.screenRectDp
                // The scripts go out in a fixed order: screen size, max size, current position,
                // default position, then the size change.
                bridge.evaluateJs(TextFormat.concat("mraid.setScreenSize(", screenSize.width(), ", ", screenSize.height(), ");"))
                bridge.evaluateJs(TextFormat.concat("mraid.setMaxSize(", maxSize.width(), ", ", maxSize.height(), ");"))
                bridge.evaluateJs(StringBuilder("mraid.setCurrentPosition(").append(currentPosition.left).append(", ")
                    .append(currentPosition.top).append(", ").append(currentPosition.width()).append(", ")
                    .append(currentPosition.height()).append(");").toString())
                bridge.evaluateJs(StringBuilder("mraid.setDefaultPosition(").append(defaultPosition.left).append(", ")
                    .append(defaultPosition.top).append(", ").append(defaultPosition.width()).append(", ")
                    .append(defaultPosition.height()).append(");").toString())
                bridge.evaluateJs(TextFormat.concat("mraid.onSizeChange(", currentPosition.width(), ", ", currentPosition.height(), ");"))
                (payload as Runnable?)?.run()
                // Finish the current request and start the next queued one, if any.
                val queue = jsInterface.metricsWaiter.queue
                // Removes the head of the queue. The next request, if any, has its pending count
                // reset to its number of views, and its start task is posted on its own handler.
                queue.removeFirst()
                val next = queue.peekFirst()
                Log.println(Log.DEBUG, "h", "Request finished. Queue size: " + queue.size)
                if (next != null) {
                    next.pendingCount = next.views.size
                    val task = next.start
                    next.handler.post(task)
                }
            }

            // Fills the payload rect with the ad view's visible area on screen; the boolean result
            // is ignored.
            25 -> (target as com.velvovik.adapters.exchange.rendering.views.webview.mraid.MraidJsInterface).adView
                .getGlobalVisibleRect(payload as Rect)

            // Passes the possibly null state string to the bridge.
            26 -> (target as com.velvovik.adapters.exchange.rendering.views.webview.mraid.MraidJsInterface).bridge.notifyStateChange(payload as String?)

            27 -> {
                val bidder = target as com.velvovik.adapters.inmobi.InMobiBidder
                val context = payload as Context
                try {
                    (bidder.adapter as com.velvovik.adapters.inmobi.InMobiBiddingStarter).startBidding(context, bidder)
                } catch (error: Throwable) {
                    // Any Throwable from starting bidding becomes a kind 28 task for the same
                    // bidder, which is scheduled and not handled inline.
                    com.velvovik.sdk.base.TaskScheduler.execute(DispatchTask(28, bidder, error))
                }
            }

            28 -> {
                val bidder: com.velvovik.mediation.bidding.BiddingUnit = target as com.velvovik.adapters.inmobi.InMobiBidder
                // Reports the failure using the error's toString text and the fixed values 0 and
                // -1.
                bidder.onRequestFailed((payload as Throwable).toString(), 0, -1)
            }

            else -> {
                val agent = payload as com.velvovik.adapters.mintegral.MintegralNativeBannerAgent
                val campaigns = target as List<*>
                // Only the first campaign is used, and an empty list makes the index access throw.
                val viewBuilder = com.velvovik.adapters.mintegral.MintegralViewBuilder(campaigns[0] as Campaign, agent.nativeHandler, agent)
                // The field is cleared once its value has been passed to the view builder.
                agent.nativeHandler = null
                // The view is built with the agent's size after the handler field has been
                // cleared.
                val view = viewBuilder.buildView(agent, agent.size)
                agent.adView = view
                // The view builder is kept only when a view was created. A null view still overwrites
                // the stored view.
                if (view != null) {
                    agent.viewBuilder = viewBuilder
                }
            }
        }
    }
}
