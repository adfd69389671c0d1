package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

fun newTelemetryHeader(
    id: String = randomUUID(), // unique id
    timestamp: Long = System.currentTimeMillis(), // device (local) timestamp
    clientTrustedTimestamp: Long? = null, // trusted timestamp, if available
) = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    // The key is left out entirely when no trusted timestamp is given, not written as null.
    clientTrustedTimestamp?.let { put("clientTrustedTimestamp", it) }
}
