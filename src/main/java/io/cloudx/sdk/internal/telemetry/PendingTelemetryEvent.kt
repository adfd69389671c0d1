package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * An event whose post failed, kept with its endpoint so a later retry posts it to the same place.
 * Stored as one JSON line.
 */
internal data class PendingTelemetryEvent(
    val endpointUrl: String,
    val event: String,
) {
    fun toJsonLine(): String = JSONObject()
        .put(KEY_URL, endpointUrl)
        .put(KEY_EVENT, event)
        .toString()

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_EVENT = "event"

        /** Null for a line that is not such an object, so a damaged line is skipped. */
        fun fromJsonLine(line: String): PendingTelemetryEvent? = runCatching {
            val json = JSONObject(line)
            PendingTelemetryEvent(json.getString(KEY_URL), json.getString(KEY_EVENT))
        }.getOrNull()
    }
}
