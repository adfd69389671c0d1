package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Beacon firer for every VAST event URL (impression, progress, viewable impression,
 * clicktracking, tracking events, errors).
 * Semantics baked in:
 *  - **Fire-and-forget + drop-on-failure.** Every fire is launched on [scope]. No retries.
 *  - **De-duplicated** by ``eventKey|url`` so re-entry can't double-fire.
 *  - **HTTPS only**, and redirects are not followed.
 */
internal class VastEventTracker(
    httpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val telemetry: RendererTelemetry
) {

    companion object {
        private const val TAG = "VastEventTracker"

        // Event keys used for de-duplication and [wasRequested].
        const val IMPRESSION_KEY = "impression"
        const val VIEWABLE_IMPRESSION_KEY = "viewableImpression"
        const val PROGRESS_KEY = "progress"
        const val CLICK_KEY = "click"
        const val ERROR_KEY = "error"

        /**
         * A URL longer than this is dropped after macro substitution instead of being attempted.
         */
        const val MAX_TRACKER_URL_LENGTH = 2048
    }

    /** HTTP client for the fire-and-forget beacons; redirects are not followed. */
    private val httpClient = httpClient.newBuilder().followRedirects(false).build()

    /** `"$eventKey|$url"` pairs already fired — prevents duplicate beacons across re-entry. */
    private val firedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Event keys for which [fire] was called with a non-empty URL list. */
    private val requestedEventKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether [fire] was called for [eventKey] with at least one tracking URL. */
    fun wasRequested(eventKey: String): Boolean = eventKey in requestedEventKeys

    fun fireImpressions(urls: List<String>, macros: VastMacroValues) =
        fire(IMPRESSION_KEY, urls, macros)

    fun fireViewableImpressions(urls: List<String>, macros: VastMacroValues) =
        fire(VIEWABLE_IMPRESSION_KEY, urls, macros)

    fun fireProgress(urls: List<String>, macros: VastMacroValues) =
        fire(PROGRESS_KEY, urls, macros)

    fun fireClickTrackings(urls: List<String>, macros: VastMacroValues) =
        fire(CLICK_KEY, urls, macros)

    fun fireTrackingEvent(event: VastTrackingEvent, urls: List<String>, macros: VastMacroValues) =
        fire(event.xmlName, urls, macros)

    /** Fires ``<Error>`` beacons, macro-substituting with the spec's **error code**. */
    fun fireError(errorUrls: List<String>, errorCode: Int, assetUri: String?) {
        // The key includes the error code, so the same URL fires once per distinct code. For
        // example, codes 303 and 400 to one URL give two beacons.
        fire(
            ERROR_KEY + ":" + errorCode, errorUrls, VastMacroValues(
                assetUri = assetUri,
                errorCode = errorCode,
            )
        )
    }

    /**
     * Substitutes [macros] and fires every not-yet-fired URL on [scope]. De-dup is keyed by
     * ``eventKey|url`` BEFORE the fire attempt (a dead endpoint fires at most once);
     * drops are counted via telemetry `renderer_vast_tracker_dropped`.
     */
    private fun fire(eventKey: String, urls: List<String>, macros: VastMacroValues) {
        // Recorded for any non-empty URL list, even if every URL is later dropped.
        if (urls.isNotEmpty()) {
            requestedEventKeys.add(eventKey)
        }
        for (rawUrl in urls) {
            val firedKey = "$eventKey|$rawUrl"
            // The URL is marked fired before any check, so one dropped for its scheme, length or
            // parse failure is never tried again under this event key.
            if (!firedKeys.add(firedKey)) continue

            val schemeLowercase = rawUrl.trim().substringBefore(':', "").lowercase()
            if (schemeLowercase != "https") {
                drop(
                    eventKey,
                    if (schemeLowercase == "http") "https_required" else "disallowed_scheme"
                )
                continue
            }

            val url = VastMacros.substitute(rawUrl, macros)
            // The length check comes after substitution because macros can expand a short URL past
            // the limit.
            if (url.length > MAX_TRACKER_URL_LENGTH) {
                drop(eventKey, "url_length_exceeded")
                continue
            }
            if (url.toHttpUrlOrNull() == null) {
                drop(eventKey, "invalid_url")
                continue
            }

            // Nothing waits on this launch, so fire returns before any request completes.
            scope.launch {
                fireBeacon(eventKey, url)
            }
        }
    }

    private suspend fun fireBeacon(eventKey: String, url: String) = withIOContext {
        try {
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).execute().use { response ->
                if (response.code in 200..399) {
                    CXLogger.d(TAG, "Fired VAST '$eventKey' beacon.")
                } else {
                    drop(eventKey, "http_failure")
                }
            }
        } catch (ce: CancellationException) {
            // Rethrow so coroutine cancellation isn't swallowed.
            throw ce
        } catch (e: Exception) {
            drop(eventKey, "http_failure")
            CXLogger.d(TAG, "VAST '$eventKey' beacon failed: ${e.message}")
        }
    }

    private fun drop(eventKey: String, reason: String) {
        // Every drop, including HTTP failures, goes to one telemetry event with the reason
        // attached.
        telemetry.track("renderer_vast_tracker_dropped", reason)
        CXLogger.d(TAG, "Dropped VAST tracker for '$eventKey': $reason")
    }
}
