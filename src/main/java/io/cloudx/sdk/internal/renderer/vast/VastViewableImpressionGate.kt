package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Decides when a VAST impression is viewable: the video itself accumulating
 * [dwell] (2 seconds by default) of on-screen time, or reaching its
 * point-of-completion.
 *
 * Exposure accrues only from video observed to be playing (by [onPlaybackProgress])
 * while the container reports itself on-screen (via [onVisibilityChanged]).
 *
 * First qualifying condition to fire wins; [qualified] emits at most once.
 */
internal class VastViewableImpressionGate(
    private val dwell: Duration = 2.seconds,
) {

    /**
     * replay = 1 so a collector that subscribes after the impression fired still receives it.
     */
    private val _qualified = MutableSharedFlow<Unit>(replay = 1)
    val qualified: SharedFlow<Unit> = _qualified.asSharedFlow()

    private var fired = false
    private var visible = false

    private var accumulatedMs = 0L
    private var lastPositionMs: Long? = null

    /**
     * Feed the current playhead. Silently ignored when not [visible] — in that
     * case the next position after a visibility change is used as a fresh baseline
     * so off-screen time is never attributed as exposure.
     */
    fun onPlaybackProgress(position: Duration) {
        // Clearing the baseline means the first tick back on-screen only restarts measurement; the
        // hidden gap never accrues.
        if (fired || !visible) {
            lastPositionMs = null
            return
        }
        val positionMs = position.inWholeMilliseconds
        val previous = lastPositionMs
        lastPositionMs = positionMs
        if (previous == null) return // baseline established; accrue from next tick

        // Ticks at 3000 then 3250 ms add 250; a jump to 9000 or a rewind to 2000 adds nothing but
        // still becomes the new baseline.
        val delta = positionMs - previous
        // Only count forward deltas that look like real playback; larger jumps
        // (e.g. seeks) exceed the step bound and are ignored.
        if (delta in 1L..MAX_PROGRESS_STEP_MS) {
            accumulatedMs += delta
            if (accumulatedMs >= dwell.inWholeMilliseconds) fire()
        }
    }

    /** `true` when the container reports the surface as on-screen. */
    fun onVisibilityChanged(visible: Boolean) {
        if (visible == this.visible) return
        this.visible = visible
        // Baseline must be re-established after any visibility flip.
        lastPositionMs = null
    }

    /**
     * Alternative trigger: the video reached its point-of-completion while visible.
     * A video that completed off-screen still won't fire.
     */
    fun onCompletedWhileVisible() {
        if (visible) fire()
    }

    private fun fire() {
        // Shared by both triggers, so whichever qualifies first emits and later calls do nothing.
        if (fired) return
        fired = true
        _qualified.tryEmit(Unit)
    }

    private companion object {
        /** Drop any inter-tick delta larger than this as a seek, not playback. */
        const val MAX_PROGRESS_STEP_MS = 1_000L
    }
}
