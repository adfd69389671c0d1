package io.cloudx.sdk.internal.common

import android.graphics.Rect

/**
 * How much of a view is on screen: [exposedPercentage] is the visible share of its area (0-100),
 * and [visibleRect] the visible part in the view's own coordinates, or null when nothing shows.
 */
internal data class ViewExposure(
    val exposedPercentage: Float,
    val visibleRect: Rect?,
)
