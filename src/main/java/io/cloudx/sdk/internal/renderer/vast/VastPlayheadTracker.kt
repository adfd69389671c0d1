package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Keeps the furthest playhead position reported so far and fires the quartile events
 * once the reported position-to-duration ratio passes each threshold.
 */
internal class VastPlayheadTracker(
    private val onQuartile: (VastTrackingEvent) -> Unit,
) {
    private data class Quartile(val threshold: Double, val event: VastTrackingEvent)

    private var nextQuartileIndex = 0

    var position: Duration = Duration.ZERO
        private set

    /** [playhead] is the reported playhead position, [duration] the media duration. */
    fun onTimeUpdate(playhead: Duration, duration: Duration) {
        // The position only moves forward, so seeking back never lowers it. Non-finite playheads
        // are ignored, and quartiles wait for a finite, positive duration (an unknown one comes
        // as zero).
        if (playhead.isFinite()) position = maxOf(position, playhead)
        if (!playhead.isFinite() || !duration.isFinite() || !duration.isPositive()) return

        // The ratio uses this call's playhead rather than the stored maximum. For example, 20s of
        // 40s gives 0.5, which fires first quartile and midpoint together. The index only grows,
        // so each quartile fires once.
        val ratio = playhead / duration
        while (nextQuartileIndex < QUARTILES.size && ratio >= QUARTILES[nextQuartileIndex].threshold) {
            onQuartile(QUARTILES[nextQuartileIndex].event)
            nextQuartileIndex++
        }
    }

    private companion object {
        // Ordered so several quartiles passed in one update fire in sequence.
        val QUARTILES = listOf(
            Quartile(0.25, VastTrackingEvent.FIRST_QUARTILE),
            Quartile(0.50, VastTrackingEvent.MIDPOINT),
            Quartile(0.75, VastTrackingEvent.THIRD_QUARTILE),
        )
    }
}
