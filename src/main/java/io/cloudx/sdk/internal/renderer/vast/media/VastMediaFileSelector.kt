package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import kotlin.math.abs
import kotlin.math.ln
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Picks the media file to download: a playable file with an HTTPS URL, preferring a bitrate the
 * connection can carry, then the size nearest the screen, then the higher bitrate.
 */
internal object VastMediaFileSelector {

    /** Returns null when no playable media file has a usable URL. */
    fun select(
        mediaFiles: List<VastMediaFile>,
        screenWidthPx: Int,
        screenHeightPx: Int,
        targetBitrateKbps: Int,
    ): VastMediaFile? {
        val candidates = mediaFiles.filter { it.isPlayable && it.hasUsableUrl() }
        if (candidates.isEmpty()) return null
        // Files over the target bitrate are kept only when nothing fits; then the lowest wins.
        val withinBitrate = candidates.filter { (it.bitrateKbps ?: 0) <= targetBitrateKbps }
        if (withinBitrate.isEmpty()) return candidates.minBy { it.bitrateKbps ?: 0 }
        val screenArea = screenWidthPx.toDouble().coerceAtLeast(1.0) * screenHeightPx.toDouble().coerceAtLeast(1.0)
        return withinBitrate.sortedWith(
            compareBy<VastMediaFile> { sizeDistance(it, screenArea) }.thenByDescending { it.bitrateKbps ?: 0 },
        ).first()
    }

    /** Target bitrate in kbps for the connection type; an unknown connection gets a middle value. */
    fun bitrateForConnection(type: ConnectionType?): Int = when (type) {
        ConnectionType.Ethernet, ConnectionType.WIFI, ConnectionType.Mobile5g -> 4_000
        ConnectionType.Mobile4g -> 2_500
        ConnectionType.Mobile3g -> 1_000
        ConnectionType.Mobile2g -> 400
        else -> 1_500
    }

    private fun VastMediaFile.hasUsableUrl(): Boolean =
        url.startsWith("https://", ignoreCase = true) && url.toHttpUrlOrNull() != null

    /**
     * How far the file's area is from the screen's, as a ratio on a log scale, so twice and half
     * the screen area are equally far. A file without sizes comes last.
     */
    private fun sizeDistance(file: VastMediaFile, screenArea: Double): Double {
        val width = file.width?.takeIf { it > 0 } ?: return Double.MAX_VALUE
        val height = file.height?.takeIf { it > 0 } ?: return Double.MAX_VALUE
        return abs(ln(width.toDouble() * height / screenArea))
    }
}
