package io.cloudx.sdk.internal.renderer.vast

/**
 * Relevant bits for UI container of VAST player
 */
internal data class VastContainerUiState(
    /** Remaining whole seconds of the skip countdown, or `null` when none is shown. */
    val countdownSeconds: Int? = null,
    /** Skip-countdown progress fraction, `1f` by default. */
    val countdownFraction: Float = 1f,
    /** Skip button shown. */
    val skipVisible: Boolean = false,
    /** Close button shown. */
    val closeVisible: Boolean = false,
    /** CTA button shown. */
    val ctaVisible: Boolean = false,
    /** Video-body taps register clickthrough. */
    val videoClickEnabled: Boolean = false,
    /** Tapping the end-card opens the clickthrough destination. */
    val endCardTapEnabled: Boolean = false,
)
