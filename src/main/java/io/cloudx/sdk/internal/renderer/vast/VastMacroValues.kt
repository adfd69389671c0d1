package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Values for the VAST macros in a tracker URL; null means the value is unknown at fire time.
 *
 * @param contentPlayhead furthest playhead, for `[CONTENTPLAYHEAD]` / `[MEDIAPLAYHEAD]`.
 * @param assetUri URL of the media file played, for `[ASSETURI]`.
 * @param errorCode VAST error code, for `[ERRORCODE]`.
 * @param reason reason code, for `[REASON]`.
 */
internal data class VastMacroValues(
    val contentPlayhead: Duration? = null,
    val assetUri: String? = null,
    val errorCode: Int? = null,
    val reason: Int? = null,
)
