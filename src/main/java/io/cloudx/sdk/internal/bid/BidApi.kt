package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Body of a bid request as built by [BidSignalsProvider]. */
internal class BidRequestPayload(val json: String)

/**
 * Posts bid requests (gzip) to the auction endpoint. 200 is parsed to a [BidResponse]; 204 fails
 * by its X-CloudX-Status header (SDK_DISABLED, ADS_DISABLED, otherwise NO_FILL); 5xx, 408 and 429
 * are retried up to [maxRetries] times. A bid response override, when one is loaded, is parsed
 * instead of asking the network.
 */
internal class BidApi(
    context: Context,
    private val endpoint: String,
    private val timeoutMillis: Int,
    private val maxRetries: Int,
    eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {

    suspend fun requestBid(appKey: String, bidRequest: BidRequestPayload): CXResult<BidResponse> {
        bidResponseOverrideLoader.loadBidResponseOverride()?.let { return jsonToBidResponse(it) }

        val request = Request.Builder()
            .url(endpoint)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .post(bidRequest.json.toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .build()
        val noContent = standardCloudXNoContentHandler()
        return executeRequest(
            client = httpClient,
            request = request,
            retry = RetryStrategy.Exponential(maxRetries.coerceAtLeast(0)),
            timeoutMs = timeoutMillis.toLong(),
            onOk = { _, body -> jsonToBidResponse(body) },
            onNoContent = { response, body -> noContent(response, body) as CXResult.Failure },
        )
    }
}
