package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Measurements of one HTTP call, the payload of the network-call metrics. Null fields are left
 * out of the JSON.
 */
data class TelemetryHttp(
    val durationMs: Long,
    val httpCode: Int? = null,
    val requestBodyBytes: Long? = null,
    val responseBodyBytes: Long? = null,
    val error: TelemetryError? = null,
) {
    fun toJson(): JSONObject = JSONObject().also { json ->
        json.put("duration", durationMs)
        httpCode?.let { json.put("httpCode", it) }
        requestBodyBytes?.let { json.put("requestBodyBytes", it) }
        responseBodyBytes?.let { json.put("responseBodyBytes", it) }
        error?.let { json.put("error", it.toJson()) }
    }
}
