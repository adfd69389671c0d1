package io.cloudx.sdk.internal.renderer.vast

/**
 * A `<MediaFile>` of a linear creative. Sizes and bitrate are null when the document omits them;
 * [bitrateKbps] is `bitrate`, or the middle of `minBitrate`/`maxBitrate`.
 */
internal data class VastMediaFile(
    val url: String,
    val mimeType: String?,
    val delivery: String?,
    val width: Int?,
    val height: Int?,
    val bitrateKbps: Int?,
    val apiFramework: String?,
) {
    /** A progressive file of a video type the WebView player can play (VPAID is not run). */
    val isPlayable: Boolean
        get() = mimeType?.trim()?.lowercase() in PLAYABLE_MIME_TYPES &&
            (delivery == null || delivery.trim().equals("progressive", ignoreCase = true)) &&
            !apiFramework.equals("VPAID", ignoreCase = true)

    private companion object {
        val PLAYABLE_MIME_TYPES = setOf("video/mp4", "video/webm", "video/3gpp")
    }
}
