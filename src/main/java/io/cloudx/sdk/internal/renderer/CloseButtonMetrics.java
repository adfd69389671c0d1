package io.cloudx.sdk.internal.renderer;

import V6.a_2;

import org.jetbrains.annotations.NotNull;

/**
 * Sizing and inset values for the close button.
 */
public final class CloseButtonMetrics {

    private CloseButtonMetrics() {
    }

    @NotNull
    public static final CloseButtonMetrics INSTANCE = new CloseButtonMetrics();

    /** Visual diameter of the button glyph, in dp. */
    public static final int VISUAL_DIAMETER_DP = 40;

    /** Tap-target diameter, in dp. */
    public static final int TAP_TARGET_DP = 50;

    /** Inset of 5 dp, in px for the given density. */
    public int insetPx(float density) {
        // E.g. a density of 3.0 gives 5 * 3 = 15 px.
        return a_2.d(5f * density);
    }

    /** Tap-target size, in px (density-resolved). */
    public int sizePx(float density) {
        // Uses the 50 dp tap target, not the 40 dp visual diameter; e.g. a density of 2.0 gives
        // 100 px.
        return a_2.d(TAP_TARGET_DP * density);
    }
}
