package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.StateFlow

/** What the renderer hands to the overlay UI to present a VAST ad. */
internal class VastPresentation(
    val webView: VastWebView,
    val ctaText: String?,
    val orientation: String?,
    val uiState: StateFlow<VastContainerUiState>,
    val listener: Listener,
) {
    /**
     * The overlay UI calls these back into the renderer for user actions, visibility, and control
     * setup.
     */
    interface Listener {
        fun onClose()
        fun onSkip()
        fun onCtaClick()
        fun onVideoClick()
        fun onEndCardClick()
        fun onVisible()
        /** Called once the overlay controls are built. */
        fun onControlsReady(controls: VastOverlayControls)
    }
}
