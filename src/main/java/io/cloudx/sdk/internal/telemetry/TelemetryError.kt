package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import org.json.JSONObject

/**
 * Error part of a metric: the numeric code, the code's name and the message.
 */
data class TelemetryError(
    val code: Int,
    val name: String,
    val message: String,
) {
    fun toJson(): JSONObject = JSONObject().also { json ->
        json.put("code", code)
        json.put("name", name)
        json.put("message", message)
    }
}

fun CloudXError.toTelemetryError(): TelemetryError =
    TelemetryError(code = code.code, name = code.name, message = message)
