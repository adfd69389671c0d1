package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Posts one JSON body (a batch of metrics or log entries, or a crash report) with the app key.
 */
internal open class TelemetryPostApi(
    private val client: OkHttpClient,
    private val sdkKey: String,
) {
    suspend fun post(url: String, body: JSONObject): CXResult<Unit> =
        postTelemetry(client, url, sdkKey, body.toString())
}
