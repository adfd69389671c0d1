package io.cloudx.sdk.internal.renderer.vast

import android.view.View
import android.widget.Button
import io.cloudx.sdk.internal.renderer.CloseButton

/**
 * The overlay views [VastAdActivity] draws above the video, handed to the renderer so it can
 * declare them to OMID as friendly obstructions. [cta] is null when the ad has no CTA.
 */
internal class VastOverlayControls(
    val close: CloseButton,
    val countdown: CircularCountdownView,
    val skip: Button,
    val cta: Button?,
    val videoTapCatcher: View,
    val endCardTapCatcher: View,
)
