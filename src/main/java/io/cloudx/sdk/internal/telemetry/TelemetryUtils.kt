package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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

/**
 * The fields every telemetry post starts with: header, sdk block and, when set, the config's
 * telemetry payload.
 */
internal fun newTelemetryEnvelope(sdk: JSONObject, configPayload: String, clock: TrustedClock) =
    JSONObject().apply {
        put("header", newTelemetryHeader(clientTrustedTimestamp = clock.now()))
        put("sdk", sdk)
        if (configPayload.isNotEmpty()) put("configTelemetryPayload", configPayload)
    }

/**
 * POSTs a JSON [body] to [url] with the app key as Bearer token. Any 200 or 204 is a success; a URL
 * that does not parse fails as a client error, so it is never retried.
 */
internal suspend fun postTelemetry(
    client: OkHttpClient,
    url: String,
    sdkKey: String,
    body: String,
    retry: RetryStrategy = RetryStrategy.None,
): CXResult<Unit> {
    val httpUrl = url.toHttpUrlOrNull()
        ?: return CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("Invalid telemetry URL: $url")
    val request = Request.Builder()
        .url(httpUrl)
        .withBearerAuth(sdkKey)
        .post(body.toRequestBody(JSON_MEDIA_TYPE))
        .build()
    return executeRequest(client, request, retry) { _, _ -> Unit.toSuccess() }
}
