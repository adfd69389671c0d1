package io.cloudx.sdk.internal.renderer.vast

/**
 * Parsed VAST companion ad data.
 *
 * @param widthPx Companion size in pixels.
 */
internal data class VastCompanion(
    val widthPx: Int,
    val heightPx: Int,
    val staticResourceUrl: String?,
    val staticResourceMimeType: String?,
    val htmlResource: String?,
    val iframeResourceUrl: String?,
    val altText: String?,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
)
