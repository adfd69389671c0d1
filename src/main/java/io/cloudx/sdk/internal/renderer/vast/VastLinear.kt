package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * VAST `<Linear>` element render metadata.
 */
internal data class VastLinear(
    val duration: Duration?,
    val skipOffset: VastSkipOffset?,
    val mediaFiles: List<VastMediaFile>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
    val progressEvents: List<VastProgressEvent>,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>
)
