package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO

/*
 * When a VAST ad may be skipped or closed. The creative's skipoffset is resolved against the
 * creative duration; a percent offset with an unknown (zero) duration counts as absent.
 */

/**
 * Interstitial: the moment skip appears. The player's skip delay is a floor the creative can
 * raise but not lower; a creative without skipoffset is skippable at the floor, so an
 * interstitial is always skippable eventually. ZERO means skippable at once.
 */
internal fun resolveSkipFloor(
    playerSkipOffset: Duration,
    creativeSkipOffset: VastSkipOffset?,
    creativeDuration: Duration,
): Duration {
    val creativeOffset = creativeSkipOffset?.toDuration(creativeDuration) ?: ZERO
    return maxOf(playerSkipOffset, creativeOffset).coerceAtLeast(ZERO)
}

/**
 * Rewarded: the moment the reward is earned and close appears, or null when the whole video must
 * play. Only a creative that declares a skipoffset allows an early close, never before the
 * player's skip delay; a zero offset, or one at or past the known duration, means the whole video.
 */
internal fun resolveRewardedSkipOffset(
    playerSkipOffset: Duration,
    creativeSkipOffset: VastSkipOffset?,
    creativeDuration: Duration,
): Duration? {
    val creativeOffset = creativeSkipOffset?.toDuration(creativeDuration) ?: return null
    val offset = maxOf(playerSkipOffset, creativeOffset).coerceAtLeast(ZERO)
    return offset.takeUnless { !it.isPositive() || (creativeDuration.isPositive() && it >= creativeDuration) }
}

private fun VastSkipOffset.toDuration(creativeDuration: Duration): Duration? = when (this) {
    is VastSkipOffset.Time -> offset
    is VastSkipOffset.Percent ->
        if (creativeDuration.isPositive() && creativeDuration.isFinite()) creativeDuration * (percent / 100.0) else null
}
