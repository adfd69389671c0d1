/*
 * Sends one POST to fetch the config and maps the HTTP outcome to a CXResult<Config>. fetchConfig
 * needs the debug config endpoint to be set. It builds an authenticated JSON request tagged as a
 * config call and leaves status handling to executeRequest. Unlike the bid request, it passes no
 * retry strategy or timeout.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fetches the SDK config for an app key from [CXDebugConfig.configEndpointUrl]. A 200 body is
 * parsed and kept as [Config.rawJson] for the cache; a 204 is read from its X-CloudX-Status
 * header (SDK_DISABLED, ADS_DISABLED, otherwise NO_FILL).
 */
internal class ConfigApi(
    appContext: Context,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(appContext),
) {

    suspend fun fetchConfig(appKey: String, request: ConfigRequest): CXResult<Config> {
        // A missing endpoint fails at once with INTERNAL_ERROR, before any network call is made.
        val url = CXDebugConfig.configEndpointUrl
            ?: return CloudXErrorCode.INTERNAL_ERROR.toFailure("Config endpoint URL is not set")
        val httpRequest = Request.Builder()
            .url(url)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .post(request.toJson().toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .build()
        // The no-content handler's result is cast to Failure, so the cast would throw
        // ClassCastException if it ever returned a success for a 204.
        val noContent = standardCloudXNoContentHandler()
        // Only a 200 that parses successfully gets rawJson set to the exact body. A parse failure
        // is returned unchanged, so an unparseable body never reaches the cache.
        return executeRequest(
            client = httpClient,
            request = httpRequest,
            onOk = { _, body ->
                when (val parsed = jsonToConfig(body)) {
                    is CXResult.Success -> parsed.value.copy(rawJson = body).toSuccess()
                    is CXResult.Failure -> parsed
                }
            },
            onNoContent = { response, body -> noContent(response, body) as CXResult.Failure },
        )
    }
}
