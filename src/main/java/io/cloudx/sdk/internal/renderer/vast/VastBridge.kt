/*
 * Checks JSON strings from the player page and turns them into VastBridgeHandler calls. Messages
 * that are too large, that fail to parse or that lack an event are logged, tracked as rejected and
 * dropped. Events outside the allowlist are only logged. Allowed events are posted to mainHandler,
 * so size checks and parsing run on the caller's thread and every handler method runs on the main
 * looper. Numeric fields are read leniently: a missing or non-numeric value skips the call or
 * takes a default, and no exception is thrown.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.os.Handler
import android.os.Looper
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Validates VAST bridge messages (size-bounded, event-allowlisted) and dispatches them on the main
 * thread into a [VastBridgeHandler].
 */
internal class VastBridge(
    private val handler: VastBridgeHandler,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("VastBridge")

    /**
     * Validate and dispatch one bridge message asynchronously on the main thread.
     */
    fun postMessage(jsonString: String) {
        // Both counts are needed because UTF-8 can take more bytes than chars, so 10,000 two-byte
        // characters pass the char check but encode to 20,000 bytes. The char check runs first,
        // and when it already fails the string is never encoded.
        if (jsonString.length > MAX_BRIDGE_MESSAGE_LENGTH ||
            jsonString.toByteArray(Charsets.UTF_8).size > MAX_BRIDGE_MESSAGE_LENGTH
        ) {
            logger.w("VAST bridge message exceeds $MAX_BRIDGE_MESSAGE_LENGTH bytes")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        val json = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            logger.e("Failed to parse VAST bridge message (${jsonString.length} chars)", e)
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // A non-string event, such as the number 5, becomes an empty string and is rejected below
        // along with blank names.
        val event = json.opt("event") as? String ?: ""
        if (event.isBlank()) {
            logger.e("VAST bridge message missing event")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // Unknown events are dropped before reaching the main-thread queue.
        if (event in SUPPORTED_EVENTS) {
            // The parsed JSONObject is captured by the posted lambda and is read only later on the
            // main thread.
            mainHandler.post { dispatchEvent(event, json) }
        } else {
            // Only the length is logged, so unknown event names never reach the log.
            logger.d("Dropping unknown VAST bridge event (${event.length} chars)")
        }

    }

    private fun dispatchEvent(event: String, json: JSONObject) {
        when(event) {

            // A durationKnown message with no numeric duration is dropped without a log.
            EVENT_DURATION_KNOWN -> optNumber(json, "duration")?.let {
                handler.onDurationKnown(it.toDuration(DurationUnit.SECONDS))
            }

            EVENT_PAUSE -> handler.onPause()

            EVENT_PLAYING -> handler.onPlaying()

            // Position is required and duration falls back to zero, so {"position":2.5} gives 2.5
            // seconds and 0 seconds.
            EVENT_TIME_UPDATE -> optNumber(json, "position")?.let {
                handler.onTimeUpdate(
                    it.toDuration(DurationUnit.SECONDS),
                    (optNumber(json, "duration") ?: 0.0).toDuration(DurationUnit.SECONDS)
                )
            }

            EVENT_ENDED -> handler.onEnded()

            // A missing volume defaults to 1.0 and a missing muted defaults to false.
            EVENT_VOLUME_CHANGE -> handler.onVolumeChange(
                optNumber(json, "volume")?.toDouble() ?: 1.0,
                json.optBoolean("muted", false)
            )

            EVENT_BUFFER_START -> handler.onBufferingStart()

            EVENT_BUFFER_FINISH -> handler.onBufferingFinish()

            EVENT_ERROR -> {
                // A non-numeric code becomes null and a fractional one is truncated, so 3.7 gives
                // 3.
                val code = (json.opt("code") as? Number)?.toInt()
                val message = json.opt("message") as? String ?: ""
                handler.onVideoError(code, message)
            }

            else -> logger.e("VAST bridge event missing a dispatch branch: $event")
        }
    }

    /** Tolerant numeric read: a missing or non-numeric key is an absent value, not a coercion failure. */
    private fun optNumber(json: JSONObject, key: String): Double? =
        (json.opt(key) as? Number)?.toDouble()

    companion object {
        const val NAME = "CloudXVASTBridge"
        // The limit is 16,384 and applies to both the char count and the UTF-8 byte count.
        internal const val MAX_BRIDGE_MESSAGE_LENGTH = 16 * 1024

        const val EVENT_DURATION_KNOWN = "durationKnown"
        const val EVENT_PLAYING = "playing"
        const val EVENT_TIME_UPDATE = "timeupdate"
        const val EVENT_ENDED = "ended"
        const val EVENT_PAUSE = "pause"
        const val EVENT_VOLUME_CHANGE = "volumechange"
        const val EVENT_BUFFER_START = "bufferstart"
        const val EVENT_BUFFER_FINISH = "bufferfinish"
        const val EVENT_ERROR = "error"

        // This set must match the branches in dispatchEvent, because an event listed here without
        // a branch falls through to the error log.
        private val SUPPORTED_EVENTS = setOf(
            EVENT_DURATION_KNOWN,
            EVENT_PLAYING,
            EVENT_TIME_UPDATE,
            EVENT_ENDED,
            EVENT_PAUSE,
            EVENT_VOLUME_CHANGE,
            EVENT_BUFFER_START,
            EVENT_BUFFER_FINISH,
            EVENT_ERROR,
        )
    }
}
