package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Parsed representation of the VAST `<Linear skipoffset="...">` attribute.
 */
internal sealed interface VastSkipOffset {
    /** Time-based skip offset, e.g. `skipoffset="00:00:05"` or `"00:00:05.000"`. */
    data class Time(val offset: Duration) : VastSkipOffset

    /** Percentage-based skip offset, e.g. `skipoffset="15%"`. */
    data class Percent(val percent: Int) : VastSkipOffset
}
