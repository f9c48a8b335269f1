/*
 * Building blocks for video views: a duration tracker, an end listener, a player frame that adds
 * one VideoView and exposes its position and stop, and a creative frame that hands out its player.
 */
package com.velvovik.adapters.exchange.rendering.video

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView

// Tracks playback against the VAST duration (-1 = none); all in ms.
class VastDurationTracker(@JvmField val videoDuration: Long, @JvmField val vastDuration: Long) { @JvmField var lastPosition = 0L }

// Told when the video ended or was interrupted.
fun interface VideoViewListener { fun onVideoEnded() }

class VideoPlayerView(context: Context, @JvmField val listener: VideoViewListener) : FrameLayout(context) {
    @JvmField val video = VideoView(context).also { addView(it) }
    /**
     * Widens VideoView's int milliseconds to long.
     */
    fun getCurrentPosition() = video.currentPosition.toLong()
    fun stopPlayback() = video.stopPlayback()
}

// The VAST creative view; it holds the player view.
class VideoCreativeView(context: Context) : FrameLayout(context) {
    @JvmField var player: VideoPlayerView? = null
    /**
     * Null until a player is assigned.
     */
    fun getVideoPlayerView(): View? = player
}
