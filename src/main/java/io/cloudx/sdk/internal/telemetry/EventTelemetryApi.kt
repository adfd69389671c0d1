/*
 * Wraps the shared HTTP client and one retry strategy built from the constructor's limits. Each
 * post turns the whole event list into one JSON array body, which is sent with the SDK key.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.util.CXResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts lifecycle events as a JSON array, retrying with exponential back-off.
 */
internal class EventTelemetryApi(
    context: Context,
    private val sdkKey: String,
    maxRetries: Int,
    retryBaseDelayMs: Long,
) {
    private val client = CloudXHttpClient.instance(context)
    private val retry = RetryStrategy.Exponential(maxRetries, baseDelayMs = retryBaseDelayMs)

    /**
     * An empty list still posts the body "[]".
     */
    suspend fun post(url: String, events: List<JSONObject>): CXResult<Unit> =
        postTelemetry(client, url, sdkKey, JSONArray(events).toString(), retry)
}
