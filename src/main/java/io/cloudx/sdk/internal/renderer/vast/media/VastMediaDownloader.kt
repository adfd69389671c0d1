/*
 * Downloads a VAST media file into the media cache with one HTTP GET, bounded by a call timeout
 * and a byte limit. Bytes stream into a ".part" file beside the target, which is renamed onto the
 * target only when complete and non-empty. The result is the stored file, or a vastFailure with a
 * VAST code; cancellation is rethrown.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import io.cloudx.sdk.internal.renderer.vast.vastFailure
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink

/**
 * Downloads the selected media file into [cache] in one attempt. Failures carry the VAST code:
 * 401 when the file cannot be fetched, 402 on timeout, 400 when it is empty, too large or cannot
 * be stored.
 */
internal class VastMediaDownloader(
    private val cache: VastMediaCache,
    httpClient: OkHttpClient,
) {
    /**
     * The call timeout bounds the whole download at 20 seconds, and disabled retries keep it to
     * one attempt.
     */
    private val httpClient = httpClient.newBuilder()
        .callTimeout(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun download(mediaFile: VastMediaFile): CXResult<File> = withIOContext {
        val target = cache.newFile(mediaFile)
        // Written under a temporary name, so the player never sees a partial file.
        val partial = File(target.parentFile, target.name + ".part")
        try {
            httpClient.newCall(Request.Builder().url(mediaFile.url).get().build()).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withIOContext vastFailure(401, "Media file fetch returned HTTP ${response.code}.")
                }
                val body = response.body
                    ?: return@withIOContext vastFailure(401, "Media file fetch returned no body.")
                // An unknown length reads as -1 and passes here; the streaming count below still
                // enforces the cap.
                if (body.contentLength() > MAX_MEDIA_BYTES) {
                    return@withIOContext vastFailure(400, "Media file exceeds $MAX_MEDIA_BYTES bytes.")
                }
                var written = 0L
                partial.sink().buffer().use { sink ->
                    val source = body.source()
                    while (true) {
                        // Reads up to 64 KiB at a time into the sink's buffer, and
                        // emitCompleteSegments writes full segments out, so memory stays bounded.
                        val read = source.read(sink.buffer, SEGMENT_BYTES)
                        if (read == -1L) break
                        written += read
                        // Stops once the running total passes 104,857,600 bytes, even when the
                        // declared length was smaller or absent.
                        if (written > MAX_MEDIA_BYTES) {
                            return@withIOContext vastFailure(400, "Media file exceeds $MAX_MEDIA_BYTES bytes.")
                        }
                        sink.emitCompleteSegments()
                    }
                }
                if (written == 0L) {
                    return@withIOContext vastFailure(400, "Media file is empty.")
                }
                if (!partial.renameTo(target)) {
                    return@withIOContext vastFailure(400, "Media file could not be stored.")
                }
                target.toSuccess()
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is not turned into a failure result.
            throw cancelled
        } catch (timeout: InterruptedIOException) {
            // Caught before IOException, its superclass; an OkHttp call timeout surfaces here and
            // maps to 402.
            vastFailure(402, "Media file fetch timed out.", timeout)
        } catch (io: IOException) {
            vastFailure(401, "Media file fetch failed: ${io.message}", io)
        } finally {
            // After a successful rename the .part file is gone, so this only clears failed or
            // aborted downloads.
            partial.delete()
        }
    }

    private companion object {
        const val DOWNLOAD_TIMEOUT_SECONDS = 20L
        const val MAX_MEDIA_BYTES = 100L * 1024 * 1024
        const val SEGMENT_BYTES = 64L * 1024
    }
}
