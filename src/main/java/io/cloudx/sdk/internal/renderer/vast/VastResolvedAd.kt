package io.cloudx.sdk.internal.renderer.vast

/**
 * The final [VastAd] after wrapper resolution, plus the number of wrappers followed.
 */
internal data class VastResolvedAd(
    val ad: VastAd,
    val wrapperDepth: Int,
)
