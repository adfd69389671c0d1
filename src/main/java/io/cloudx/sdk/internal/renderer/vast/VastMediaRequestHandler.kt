/*
 * Intercepts WebView requests from the VAST player and answers requests for cached media with
 * responses read from local files. handle checks the scheme, host and path prefix and keeps the
 * name inside the cache directory. parseRange then decides between a full 200 body, a 206 slice
 * read through a RandomAccessFile wrapped in LimitedInputStream, or a 416. Every response passes
 * through response, which adds Accept-Ranges so the player may seek with range requests, and which
 * supplies an empty stream when there is no body.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.Channels

/**
 * Serves cached media to the video page: `https://appassets.androidplatform.net/cloudx-vast/<name>`
 * is answered from [cacheDir], honouring a single HTTP byte range (200, 206 or 416). Every other
 * URL returns null and loads normally.
 */
internal class VastMediaRequestHandler(private val cacheDir: File) {

    /**
     * Returning null lets the WebView load the URL itself, while any response returned here takes
     * the place of the network load.
     */
    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url ?: return null
        // The scheme is compared case-insensitively, but the host must match exactly.
        if (!url.scheme.equals("https", ignoreCase = true) || url.host != MEDIA_HOST) return null
        val path = url.path ?: return null
        if (!path.startsWith(VastWebView.MEDIA_PATH_PREFIX)) return null
        val name = path.removePrefix(VastWebView.MEDIA_PATH_PREFIX)
        // The File is built before the checks so its canonical parent can be compared with the
        // canonical cache directory. This catches names such as ".." that resolve elsewhere.
        val file = File(cacheDir, name)
        // Only plain names of files directly inside the cache directory are served.
        if (name.isEmpty() || name.contains('/') || name.startsWith(".") ||
            file.canonicalFile.parentFile != cacheDir.canonicalFile || !file.isFile
        ) {
            // Rejected names get a 404 rather than null, so a bad media URL under this host never
            // goes on to the network.
            return response(404, "Not Found", emptyMap(), null)
        }

        val length = file.length()
        // Header names are matched case-insensitively, and only the first Range entry is read.
        val rangeHeader = request.requestHeaders
            ?.entries
            ?.firstOrNull { it.key.equals("Range", ignoreCase = true) }
            ?.value
        return when (val range = parseRange(rangeHeader, length)) {
            ByteRange.NotRanged -> response(
                200,
                "OK",
                mapOf("Content-Length" to length.toString()),
                file.inputStream(),
                mimeTypeOf(name),
            )
            is ByteRange.Slice -> {
                // Bounds are inclusive, so bytes 100-199 gives 100 bytes.
                val sliceLength = range.last - range.first + 1
                // Seeking moves the channel's position as well, so the channel stream starts at
                // the slice's first byte. The file stays open until the WebView closes the stream.
                val raf = RandomAccessFile(file, "r").apply { seek(range.first) }
                response(
                    206,
                    "Partial Content",
                    mapOf(
                        "Content-Range" to "bytes ${range.first}-${range.last}/$length",
                        "Content-Length" to sliceLength.toString(),
                    ),
                    LimitedInputStream(Channels.newInputStream(raf.channel), sliceLength),
                    mimeTypeOf(name),
                )
            }
            ByteRange.Unsatisfiable -> response(
                416,
                "Range Not Satisfiable",
                mapOf("Content-Range" to "bytes */$length"),
                null,
            )
        }
    }

    private fun response(
        status: Int,
        reason: String,
        headers: Map<String, String>,
        body: InputStream?,
        mimeType: String = "text/plain",
    ) = WebResourceResponse(
        mimeType,
        null,
        status,
        reason,
        headers + ("Accept-Ranges" to "bytes"),
        body ?: ByteArray(0).inputStream(),
    )

    /**
     * Any extension other than webm or 3gp, including no extension, is served as video/mp4.
     */
    private fun mimeTypeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "webm" -> "video/webm"
        "3gp" -> "video/3gpp"
        else -> "video/mp4"
    }

    /** Stops after [remaining] bytes, so a slice ends at its last byte. */
    private class LimitedInputStream(input: InputStream, private var remaining: Long) : FilterInputStream(input) {
        /**
         * The underlying channel runs to the end of the file, so both reads stop at the slice
         * length and then report end of stream.
         */
        override fun read(): Int {
            if (remaining <= 0) return -1
            val value = super.read()
            if (value >= 0) remaining--
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (remaining <= 0) return -1
            // Each read asks for no more than what remains; with 10 bytes left, a 4096-byte buffer
            // receives at most 10.
            val read = super.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
            if (read > 0) remaining -= read
            return read
        }
    }

    companion object {
        private const val MEDIA_HOST = "appassets.androidplatform.net"

        /**
         * One `bytes=first-last`, `bytes=first-` or `bytes=-suffix` range; a missing, malformed or
         * multi-range header serves the whole file. A range starting past the end is unsatisfiable;
         * a last byte past the end is clamped.
         */
        fun parseRange(header: String?, length: Long): ByteRange {
            // The unit prefix is case-insensitive; a header with any other unit, or no header,
            // serves the whole file.
            val spec = header?.trim()?.takeIf { it.startsWith("bytes=", ignoreCase = true) }
                ?.substring("bytes=".length)?.trim()
                ?: return ByteRange.NotRanged
            // A multi-range request such as bytes=0-9,20-29 gets the whole file with 200.
            if (spec.contains(',')) return ByteRange.NotRanged
            val dash = spec.indexOf('-')
            if (dash < 0) return ByteRange.NotRanged
            val firstText = spec.substring(0, dash).trim()
            val lastText = spec.substring(dash + 1).trim()
            if (firstText.isEmpty()) {
                val suffix = lastText.toLongOrNull() ?: return ByteRange.NotRanged
                // A zero suffix, or any suffix on an empty file, cannot be served. A suffix longer
                // than the file takes all of it: bytes=-5000 on a 1000-byte file gives 0-999.
                if (suffix <= 0 || length == 0L) return ByteRange.Unsatisfiable
                return ByteRange.Slice((length - suffix).coerceAtLeast(0), length - 1)
            }
            val first = firstText.toLongOrNull() ?: return ByteRange.NotRanged
            // An open-ended bytes=500- runs to the last byte. On an empty file length is 0, so
            // every start is unsatisfiable.
            val last = if (lastText.isEmpty()) length - 1 else lastText.toLongOrNull() ?: return ByteRange.NotRanged
            if (first >= length) return ByteRange.Unsatisfiable
            // A reversed range, e.g. bytes=500-100, falls back to the whole file.
            if (last < first) return ByteRange.NotRanged
            // Clamping, e.g. bytes=900-2000 on a 1000-byte file, becomes 900-999.
            return ByteRange.Slice(first, minOf(last, length - 1))
        }
    }
}
