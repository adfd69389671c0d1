/*
 * Runs an OkHttp request on the IO context, repeating it up to the strategy's maxAttempts. Each
 * attempt either returns the response, when it needs no retry or is the last, or closes a
 * retryable response (5xx, 429, 408) and waits before the next try. IOExceptions are remembered
 * and retried, but interrupted IO is rethrown at once. The wait comes from a parseable Retry-After
 * header, otherwise from the strategy's formula.
 */
@file:JvmName("RetryStrategyKt")

package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private const val MAX_RETRY_AFTER_MS = 30_000L
private const val EXPONENTIAL_JITTER_DIVISOR = 10

private val logger = CXLogger.forComponent("HttpRetry")

private fun executeCall(
    client: OkHttpClient,
    request: Request,
    timeoutMs: Long?
): Response {
    val call = client.newCall(request)
    // A null timeoutMs leaves the client's own call timeout in place.
    timeoutMs?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
    return call.execute()
}

internal suspend fun executeWithRetry(
    client: OkHttpClient,
    request: Request,
    strategy: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null
): Response {
    return withIOContext {
        val maxAttempts = strategy.maxAttempts
        var lastException: IOException? = null

        repeat(maxAttempts) { attempt ->
            val isLastAttempt = attempt == maxAttempts - 1
            try {
                val response = executeCall(client, request, timeoutMs)
                // On the last attempt a retryable response is returned rather than thrown, so
                // callers must still check its code.
                if (!response.shouldRetry || isLastAttempt) return@withIOContext response
                val failureStatusCode = response.code
                val retryAfterMs = response.retryAfterMillis()
                // The code and Retry-After are captured first so the response can be closed,
                // releasing its connection before the delay.
                response.close()
                delayBeforeRetry(strategy, attempt, failureStatusCode, retryAfterMs)
            } catch (e: InterruptedIOException) {
                throw e
            } catch (e: IOException) {
                lastException = e
                if (!isLastAttempt) {
                    delayBeforeRetry(strategy, attempt, failureStatusCode = null)
                }
            }
        }

        if (maxAttempts > 1) {
            logger.w("Request failed after $maxAttempts attempts")
        }
        // Only reached when the final attempt threw an IOException, because every response path
        // returns, so lastException is set here.
        throw lastException!!
    }
}

private suspend fun delayBeforeRetry(
    strategy: RetryStrategy,
    attempt: Int,
    failureStatusCode: Int? = null,
    retryAfterMs: Long? = null
) {
    val delayMs = calculateDelay(strategy, attempt, retryAfterMs)
    val failureCause = failureStatusCode?.let { "HTTP $it" } ?: "error"
    // attempt is zero-based and the message names the upcoming attempt, hence the +2.
    logger.d("Attempt ${attempt + 2}/${strategy.maxAttempts} after $failureCause, waiting ${delayMs}ms")
    delay(delayMs)
}

private val Response.shouldRetry: Boolean
    get() = code in 500..599 || code == 429 || code == 408

// Retry-After is read as whole seconds and capped at MAX_RETRY_AFTER_MS.
private fun Response.retryAfterMillis(): Long? {
    val retryAfter = this.header("Retry-After") ?: return null
    // "5" gives 5000 ms, "120" gives 120000 capped to 30000, and an HTTP-date value yields null.
    val parsedMs = retryAfter.toLongOrNull()?.let { seconds ->
        (seconds * 1000).coerceAtMost(MAX_RETRY_AFTER_MS)
    }
    if (parsedMs != null) {
        logger.d("Using Retry-After header: ${retryAfter}s")
    } else {
        logger.d("Ignoring unparseable Retry-After: $retryAfter")
    }
    return parsedMs
}

private fun calculateDelay(
    strategy: RetryStrategy,
    attempt: Int,
    retryAfterMs: Long? = null
): Long {
    if (retryAfterMs != null) return retryAfterMs

    return when (strategy) {
        is RetryStrategy.Constant -> {
            val jitter = if (strategy.randomizationMs > 0) {
                // nextLong excludes its bound, so the defaults wait 1000 to 1999 ms.
                Random.nextLong(strategy.randomizationMs)
            } else {
                0L
            }
            strategy.delayMs + jitter
        }
        is RetryStrategy.Exponential -> {
            // With base 1000, attempt 2 gives 4000 ms; attempt 5 gives 32000, capped to 30000,
            // plus 0 to 3000 ms of jitter.
            val exponentialDelay = strategy.baseDelayMs * 2.0.pow(attempt).toLong()
            val cappedDelay = minOf(exponentialDelay, strategy.maxDelayMs)
            val maxJitterMs = (cappedDelay / EXPONENTIAL_JITTER_DIVISOR) + 1
            cappedDelay + Random.nextLong(maxJitterMs)
        }
        RetryStrategy.None -> 0
    }
}
