package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Payload version header and its V3 value. */
const val HEADER_PAYLOAD_VERSION = "X-CloudX-Payload-Version"
const val PAYLOAD_VERSION_V3 = "3"

val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Executes [request] with optional [retry] strategy on the IO context. Returns the result of [onOk]
 * for HTTP 200; for HTTP 204 returns a success holding [Unit]; maps HTTP/network errors to failures.
 *
 * @param client OkHttp client.
 * @param request Built request (e.g. POST/GET).
 * @param retry Retry strategy; [RetryStrategy.None] for single attempt.
 * @param timeoutMs Optional call timeout in ms.
 * @param onOk Called on HTTP 200 with response and body string; should return [CXResult] of [T].
 * @return [CXResult.Success] or [CXResult.Failure].
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    onOk: suspend (Response, String) -> CXResult<T>
): CXResult<T> = withIOContext {
    try {
        val response = executeWithRetry(client, request, retry, timeoutMs)
        // `use` closes the response, so the body must be read inside this block.
        response.use { r ->
            val body = r.body?.string().orEmpty()
            when (r.code) {
                // Only 200 counts as OK. Other 2xx codes such as 201 fall to the else branch and
                // become NETWORK_ERROR.
                200 -> onOk(r, body)
                // No content: success carrying Unit in place of a T value
                204 -> Unit.toSuccess() as CXResult<T>
                // Must precede the 400..499 branch because `when` takes the first match. Without
                // it, 429 would report as NETWORK_CLIENT_ERROR.
                429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                    "HTTP ${r.code}: $body"
                )
                in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                    "HTTP ${r.code}: $body"
                )
                else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                    "HTTP ${r.code}: $body"
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a failure. This catch
        // must stay before the generic Exception catch, which would otherwise swallow it.
        throw e
    } catch (e: InterruptedIOException) {
        // InterruptedIOException is a subclass of IOException, so it must be caught first. It
        // covers socket timeouts and OkHttp call timeouts, reported as NETWORK_TIMEOUT.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

/**
 * Variant that supports HTTP 204 semantics: [onNoContent] is invoked on 204 to interpret the
 * response (e.g. derive SDK_DISABLED / ADS_DISABLED / NO_FILL based on headers) and return a
 * non-null [CXResult].
 *
 * @param client OkHttp client.
 * @param request Built request (e.g. POST/GET).
 * @param retry Retry strategy; [RetryStrategy.None] for single attempt (default).
 * @param timeoutMs Optional call timeout in ms.
 * @param onOk Called on HTTP 200 with response and body string; should return [CXResult] of [T].
 * @param onNoContent Called on HTTP 204 with response and body string; should interpret no-fill/SDK_DISABLED/ADS_DISABLED.
 * @return [CXResult.Success] or [CXResult.Failure].
 */
internal suspend fun <T> executeRequest(
    client: OkHttpClient,
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T>
): CXResult<T> = withIOContext {
    try {
        val response = executeWithRetry(client, request, retry, timeoutMs)
        response.use { r -> toResult(r, onOk, onNoContent) }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not turned into an INTERNAL_ERROR failure.
        throw e
    } catch (e: InterruptedIOException) {
        // Caught before IOException because it is a subclass; reported as NETWORK_TIMEOUT.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

/**
 * Returns a standard CloudX REST no-content handler: interprets X-CloudX-Status header for
 * SDK_DISABLED / ADS_DISABLED, otherwise NO_FILL. Use with [executeRequest] when caller needs
 * to distinguish 204 reasons.
 *
 * @return Handler for 204 responses.
 */
fun standardCloudXNoContentHandler(): (Response, String) -> CXResult<Nothing?> {
    // The body is ignored. A missing or unrecognised X-CloudX-Status header yields NO_FILL.
    return { response, _ ->
        when (val status = response.header("X-CloudX-Status")) {
            "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()
            "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()
            else -> CloudXErrorCode.NO_FILL.toFailure()
        }
    }
}

/**
 * Converts OkHttp [Response] to [CXResult] by dispatching based on HTTP code.
 */
suspend fun <T> toResult(
    response: Response,
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T>
): CXResult<T> {
    // The body can be read only once, so it is read here and passed to handlers and error
    // messages. A null body becomes "".
    val body = response.body?.string().orEmpty()
    return when (response.code) {
        200 -> onOk(response, body)
        // The 204 body is still read and passed on, normally as "".
        204 -> onNoContent(response, body)
        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
            "HTTP ${response.code}: $body"
        )
        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
            "HTTP ${response.code}: $body"
        )
        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
            "HTTP ${response.code}: $body"
        )
    }
}

/** Adds Authorization header with Bearer [appKey]. */
fun Request.Builder.withBearerAuth(appKey: String): Request.Builder =
    header("Authorization", "Bearer $appKey")

/** Adds X-CloudX-Payload-Version: 3. */
fun Request.Builder.withPayloadVersionV3(): Request.Builder =
    header(HEADER_PAYLOAD_VERSION, PAYLOAD_VERSION_V3)
