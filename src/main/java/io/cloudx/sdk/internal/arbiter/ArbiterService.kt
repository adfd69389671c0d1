/*
 * Runs an arbiter call on a background scope and turns its answer, or any failure, into a
 * CloudXArbiterResult. arbiter() makes a request id, builds the request through the request
 * provider and calls the API. Every exception other than cancellation is folded into a failure, so
 * transport errors and server failures go through the same when-branch. Both branches end in one
 * listener call on the main context. fallback and fallbackResult share the rule of taking the
 * highest plaintext bid, but fallback calls the listener straight away on the caller's thread.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks the arbiter endpoint which of the publisher's bids wins. When the call fails, the bid with
 * the highest plaintext revenue wins instead. The listener is called exactly once, on the main
 * thread.
 */
internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ArbiterService"),
) {
    private val logger = CXLogger.forComponent("ArbiterService")

    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        scope.launch {
            // One id is made per call and goes into both the request and the result, whichever
            // branch builds the result.
            val requestId = UUID.randomUUID().toString()
            val response = try {
                api.runArbiter(appKey, requestProvider.create(requestId, configuration))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception, including one thrown while building the request, becomes a
                // failure and so takes the fallback path.
                e.toCloudXError().toFailure()
            }
            val result = when (response) {
                is CXResult.Success ->
                    CXArbiterResult(requestId, response.value.platform, response.value.bidId, response.value.extras)

                is CXResult.Failure -> {
                    logger.w("Arbiter call failed, using highest plaintext bid: ${response.error.formattedMessage}")
                    fallbackResult(requestId, configuration)
                }
            }
            // Only the listener call moves to the main thread; the network call and building the
            // result stay on the scope's dispatcher.
            withMainContext { listener.onCompleted(result) }
        }
    }

    companion object {
        /** The result without an arbiter endpoint: the highest plaintext bid, or NONE. */
        fun fallback(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
            // Runs synchronously on the calling thread, unlike arbiter. The id is random because
            // no request is sent.
            listener.onCompleted(fallbackResult(UUID.randomUUID().toString(), configuration))
        }

        private fun fallbackResult(requestId: String, configuration: CloudXArbiterConfiguration): CloudXArbiterResult {
            // When highestPlaintextBid returns null, the result names platform NONE with no bid id
            // and empty extras.
            val bid = highestPlaintextBid(configuration.bids)
                ?: return CXArbiterResult(requestId, CloudXArbiterPlatform.NONE, null, emptyMap())
            return CXArbiterResult(requestId, bid.platform, bid.id, bid.extras)
        }
    }
}
