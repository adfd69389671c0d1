package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Receives the playback events that [VastBridge] accepted from the video page, on the main thread.
 */
internal interface VastBridgeHandler {
    fun onDurationKnown(duration: Duration)
    fun onPause()
    fun onPlaying()
    fun onTimeUpdate(position: Duration, duration: Duration)
    fun onEnded()
    fun onVolumeChange(volume: Double, muted: Boolean)
    fun onBufferingStart()
    fun onBufferingFinish()
    fun onVideoError(code: Int?, message: String)
}
