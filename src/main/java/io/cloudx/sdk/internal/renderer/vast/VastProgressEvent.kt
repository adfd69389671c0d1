package io.cloudx.sdk.internal.renderer.vast

/**
 * A `<Tracking event="progress">` entry: its offset and tracker URLs.
 */
internal data class VastProgressEvent(
    val offset: VastSkipOffset,
    val urls: List<String>,
)
