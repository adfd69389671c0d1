/*
 * Resolves a VAST response into one playable ad by following wrapper documents until an inline
 * document appears. Each wrapper is parsed, kept, and its ad tag URI is fetched over HTTPS, with
 * limits on depth, response size and call time. The inline ad is then merged with every wrapper's
 * tracking, impression, error, verification, companion and click URLs. On any failure along the
 * way, error URLs gathered from the wrappers are attached to the failure.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

internal class VastWrapperResolver(private val parser: VastParser, httpClient: OkHttpClient, timeout: Duration = WRAPPER_FETCH_TIMEOUT) {

    /**
     * A call timeout bounds the whole request, and retries after connection failures are turned
     * off, so each wrapper fetch is one attempt.
     */
    private val httpClient = httpClient.newBuilder()
        .callTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun resolve(vastXml: String): CXResult<VastResolvedAd> {
        var xml = vastXml
        val wrappers = mutableListOf<VastAd>()
        // Counts wrappers followed, and is reported with the inline ad as its chain depth.
        var depth = 0

        while (true) {
            val document = when (val parsed = parser.parse(xml)) {
                is CXResult.Failure -> return withWrapperErrors(parsed, wrappers)
                is CXResult.Success -> parsed.value
            }

            when (document) {
                is VastDocument.Inline -> return VastResolvedAd(
                    flatten(document.ad, wrappers),
                    depth,
                ).toSuccess()
                is VastDocument.Wrapper -> {
                    wrappers += document.wrapperAd
                    depth++

                    if (depth > MAX_WRAPPER_DEPTH) {
                        return withWrapperErrors(
                            vastFailure(302, "VAST wrapper chain exceeds $MAX_WRAPPER_DEPTH levels."),
                            wrappers,
                        )
                    }

                    // The fetched body becomes the next document to parse on the next pass of the
                    // loop.
                    xml = when (val fetched = fetch(document.adTagUri)) {
                        is CXResult.Failure -> return withWrapperErrors(fetched, wrappers)
                        is CXResult.Success -> fetched.value
                    }
                }
            }
        }
    }

    private suspend fun fetch(uri: String): CXResult<String> {
        if (!uri.startsWith("https://", ignoreCase = true)) {
            return vastFailure(300, "VASTAdTagURI must be HTTPS: $uri")
        }

        val url = uri.toHttpUrlOrNull() ?: return vastFailure(300, "Invalid VASTAdTagURI: $uri")
        return withIOContext {
            try {
                httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withIOContext vastFailure(300, "Wrapper fetch returned HTTP ${response.code}.")
                    }

                    val body = response.body ?: return@withIOContext vastFailure(300, "Wrapper fetch returned an empty body.")
                    val source = body.source()

                    // Buffering one byte past the limit reveals an oversized body.
                    if (source.request(MAX_WRAPPER_RESPONSE_BYTES.toLong() + 1L)) {
                        return@withIOContext vastFailure(300, "Wrapper response exceeds $MAX_WRAPPER_RESPONSE_BYTES bytes.")
                    }

                    val contentType = body.contentType()
                    // Uses the charset from the Content-Type header, falling back to UTF-8 when
                    // the header or its charset is absent.
                    val charset = contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
                    source.buffer.readString(charset).toSuccess()
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation propagates rather than becoming a VAST
                // failure.
                throw cancelled
            } catch (timeout: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // to be reported as 301 instead of 300.
                vastFailure(301, "Wrapper fetch timed out: $uri", timeout)
            } catch (io: IOException) {
                vastFailure(300, "Wrapper fetch failed: ${io.message}", io)
            }
        }
    }

    /**
     * Wrappers come outermost first and the inline ad last, so merged lists keep that order;
     * distinct keeps first occurrences, so a wrapper impression A plus inline impressions A and B
     * gives [A, B].
     */
    private fun flatten(inline: VastAd, wrappers: List<VastAd>): VastAd {
        if (wrappers.isEmpty()) return inline

        val all = wrappers + inline
        val tracking = mutableMapOf<VastTrackingEvent, MutableList<String>>()
        val progress = mutableMapOf<VastSkipOffset, MutableList<String>>()

        all.forEach {
            it.linear.trackingEvents.forEach { (event, urls) ->
                tracking.getOrPut(event) { mutableListOf() }.addAll(urls)
            }
        }

        // Progress events are grouped by offset, so two entries at the same offset from different
        // documents merge into one event.
        all.forEach {
            it.linear.progressEvents.forEach { event ->
                progress.getOrPut(event.offset) { mutableListOf() }.addAll(event.urls)
            }
        }

        return inline.copy(
            impressionUrls = (wrappers.flatMap { it.impressionUrls } + inline.impressionUrls).distinct(),
            errorUrls = (wrappers.flatMap { it.errorUrls } + inline.errorUrls).distinct(),
            viewableImpressionUrls = (wrappers.flatMap { it.viewableImpressionUrls } + inline.viewableImpressionUrls).distinct(),
            verifications = (wrappers.flatMap { it.verifications } + inline.verifications).distinct(),
            companions = (inline.companions + wrappers.flatMap { it.companions }).distinct(),
            linear = inline.linear.copy(
                trackingEvents = tracking.mapValues { it.value.distinct() },
                progressEvents = progress.map { (offset, urls) -> VastProgressEvent(offset, urls.distinct()) },
                clickTrackingUrls = (wrappers.flatMap { it.linear.clickTrackingUrls } + inline.linear.clickTrackingUrls).distinct(),
            ),
        )
    }

    private fun withWrapperErrors(
        error: CXResult.Failure,
        wrappers: List<VastAd>,
    ): CXResult.Failure {

        // Only failures whose cause is a VastException gain wrapper error URLs; any other failure
        // is returned unchanged.
        val vastError = error.error.cause as? VastException ?: return error
        // Combines URLs already on the exception with those of every wrapper collected so far.
        val urls = (vastError.wrapperErrorUrls + wrappers.flatMap { it.errorUrls }).distinct()

        if (urls.isEmpty()) return error

        // Rebuilds the failure with the same code, message and cause, adding only the merged URL
        // list.
        return vastFailure(
            errorCode = vastError.vastErrorCode,
            message = vastError.message ?: "VAST wrapper error",
            cause = vastError.cause,
            wrapperErrorUrls = urls,
        )
    }

    companion object {
        const val MAX_WRAPPER_DEPTH = 5
        const val MAX_WRAPPER_RESPONSE_BYTES = 2 * 1024 * 1024
        val WRAPPER_FETCH_TIMEOUT = 5.seconds
    }
}
