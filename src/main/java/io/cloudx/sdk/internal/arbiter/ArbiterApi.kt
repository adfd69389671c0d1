/*
 * Posts an arbiter request and turns the HTTP outcome into a CXResult. runArbiter builds a
 * bearer-authenticated JSON POST tagged as an ARBITER request. It sends it on the IO context
 * through executeWithRetry with RetryStrategy.None and the optional timeout. It then maps the
 * status code: a 200 body is parsed by jsonToArbiterResponse, a 204 means no winner, and other
 * codes and thrown exceptions become CloudXErrorCode failures.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The OkHttp client defaults to the shared gzip instance built from context, and timeoutMs may be
 * null.
 */
internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context)
) {

    suspend fun runArbiter(token: String, requestData: JSONObject): CXResult<ArbiterResponse> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(token)
            .post(requestData.toString().toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .build()

        return withIOContext {
            try {
                // use closes the response once the body is read; a missing body becomes an empty
                // string, so an error message can read "HTTP 404: ".
                executeWithRetry(httpClient, request, RetryStrategy.None, timeoutMs).use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    when (response.code) {
                        200 -> jsonToArbiterResponse(responseBody)
                        204 -> ArbiterResponse(CloudXArbiterPlatform.NONE, null, emptyMap()).toSuccess()
                        // 429 has to precede the 400..499 range because when takes the first
                        // matching branch; 404, for example, falls through to
                        // NETWORK_CLIENT_ERROR.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            message = "HTTP ${response.code}: $responseBody"
                        )
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            message = "HTTP ${response.code}: $responseBody"
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            message = "HTTP ${response.code}: $responseBody"
                        )
                    }
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine stops, instead of the catch-all below
                // turning it into INTERNAL_ERROR.
                throw ce
            } catch (timeout: InterruptedIOException) {
                // InterruptedIOException, which covers socket timeouts, extends IOException, so
                // this branch has to come before the generic I/O one.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(message = timeout.message, cause = timeout)
            } catch (io: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(message = io.message, cause = io)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(message = e.message, cause = e)
            }
        }
    }
}
