package io.cloudx.sdk.internal.renderer

import kotlin.math.roundToInt

/**
 * Sizing and inset values for the close button.
 */
internal object CloseButtonMetrics {

    /** Visual diameter of the button glyph, in dp. */
    const val VISUAL_DIAMETER_DP = 40

    /** Tap-target diameter, in dp. */
    const val TAP_TARGET_DP = 50

    /** Inset of 5 dp, in px for the given density. */
    fun insetPx(density: Float): Int {
        // E.g. a density of 3.0 gives 5 * 3 = 15 px.
        return (5f * density).roundToInt()
    }

    /** Tap-target size, in px (density-resolved). */
    fun sizePx(density: Float): Int {
        // Uses the 50 dp tap target, not the 40 dp visual diameter; e.g. a density of 2.0 gives
        // 100 px.
        return (TAP_TARGET_DP * density).roundToInt()
    }
}
