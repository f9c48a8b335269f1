package com.velvovik.adapters.exchange.rendering.video

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView

// VAST tracker: a = last position, c = video duration, h = VAST duration (-1 = none), all in ms.
class a_2(@JvmField val c: Long, @JvmField val h: Long) { @JvmField var a = 0L }

// Told when the video ended or was interrupted.
fun interface VideoViewListener { fun v() }

class c_2(context: Context, @JvmField val B: VideoViewListener) : FrameLayout(context) {
    @JvmField val video = VideoView(context).also { addView(it) }
    fun getCurrentPosition() = video.currentPosition.toLong()
    fun o() = video.stopPlayback()
}

// The VAST creative view; its player view is c_2.
class k_2(context: Context) : FrameLayout(context) {
    @JvmField var player: c_2? = null
    fun getVideoPlayerView(): View? = player
}
