/*
 * Gathers string key/value extras from each ready ad network adapter ahead of a bid request.
 * `collect` filters providers by readiness and hands them to `collectBidRequestExtras`. That
 * method starts one `async` per network inside a `coroutineScope`, and each one runs
 * `awaitBidRequestExtras` under that network's timeout. `awaitBidRequestExtras` turns the
 * adapter's listener callbacks into a suspend result on the thread the adapter asks for. Every
 * network's duration and outcome is sent to telemetry, plus one total metric. Networks that fail
 * or time out are left out of the returned map.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collects bid request extras from ready adapter providers in parallel,
 * with a per-network timeout and telemetry for each network and for the whole collection.
 */
internal class AdapterBidRequestExtrasCollector(
    private val context: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val readiness: AdapterReadinessRegistry,
    private val bidderInitData: Map<AdNetwork, Bundle>,
    private val timeoutsMs: Map<AdNetwork, Long> = emptyMap(),
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null
) {

    private val logger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    suspend fun collect(
        adUnitId: String,
        adFormat: CloudXAdFormat
    ): Map<AdNetwork, Map<String, String>> {
        // A provider is asked only if the readiness registry reports its network ready. With none
        // ready, the call returns an empty map and records no telemetry.
        val ready = providers.filterKeys { readiness.isReady(it) }
        if (ready.isEmpty()) return emptyMap()

        val totalStart = TimeSource.Monotonic.markNow()
        logger.i("Collecting bid request extras for: ${ready.keys.map { it.networkName }.sorted().joinToString()}")
        val result = collectBidRequestExtras(ready, adUnitId, adFormat)
        // The networks run in parallel, so this duration is roughly the slowest network, not the
        // sum. `adapterCount` counts every ready network, including ones that later failed.
        metricsTelemetryTracker?.track(TelemetryMetric.BidTokenCollectionAll(
            duration = totalStart.elapsedNow().inWholeMilliseconds,
            adapterCount = ready.size
        ))
        return result
    }

    private suspend fun collectBidRequestExtras(
        readyProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat
    ): Map<AdNetwork, Map<String, String>> = coroutineScope {
        readyProviders.map { (network, provider) ->
            async {
                val networkStart = TimeSource.Monotonic.markNow()
                // A network with no configured timeout waits without a practical limit. With 500
                // for a network, `withTimeoutOrNull` gives null after 500 ms, and the elvis below
                // turns that into an `ADAPTER_BID_TOKEN_TIMEOUT` failure.
                val timeoutMs = timeoutsMs[network] ?: Long.MAX_VALUE

                logger.i("Collecting bid request extras for $network")

                val result = withTimeoutOrNull(timeoutMs) {
                    // Init data is read when the collection runs, not when the collector is created
                    val bundle = bidderInitData[network] ?: Bundle.EMPTY
                    awaitBidRequestExtras(provider, context, adUnitId, adFormat, bundle, network)
                } ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
                    "Bid token collection timed out after ${timeoutMs}ms"
                )

                result.failureOrNull()?.let { error ->
                    logger.e("Failed to collect bid request extras for $network: ${error.formattedMessage}", error.cause)
                }
                // Telemetry is recorded for every attempted network, with a null error on success
                // and the failure or timeout error otherwise.
                trackBidRequestExtrasCollection(network, networkStart.elapsedNow().inWholeMilliseconds, error = result.failureOrNull())

                // Failures map to null here and are dropped by `filterNotNull`, so the result
                // holds only networks that delivered extras.
                result.successOrNull()?.let { network to it }
            }
        }.awaitAll().filterNotNull().toMap()
    }

    private suspend fun awaitBidRequestExtras(
        provider: CloudXAdapterBidRequestExtrasProvider,
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        network: AdNetwork
    ): CXResult<Map<String, String>> {
        // Bridges the callback API into one suspend result. The `cont.isActive` checks let only
        // the first callback resume the continuation. Later duplicates, or callbacks arriving
        // after a timeout cancelled the wait, are ignored.
        val block: suspend () -> CXResult<Map<String, String>> = {
            suspendCancellableCoroutine { cont ->
                val params = AdapterParamsFactory.createBidExtrasParams(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormat,
                    serverExtras = serverExtras,
                    listener = object : CloudXAdapterBidExtrasListener {
                        override fun onExtrasProvided(extras: Map<String, String>) {
                            if (cont.isActive) cont.resume(extras.toSuccess())
                        }

                        override fun onExtrasProvisionFailed(error: CloudXError) {
                            if (cont.isActive) cont.resume(error.toFailure())
                        }
                    },
                    logTag = "${network}BidRequestExtrasProvider"
                )
                // A synchronous throw from `provideExtras` becomes a failure result.
                // `CancellationException` is rethrown so timeout and scope cancellation still
                // propagate. `LinkageError` needs its own catch because it is an `Error`, not an
                // `Exception`.
                try {
                    provider.provideExtras(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: LinkageError) {
                    if (cont.isActive) cont.resume(e.toCloudXError().toFailure())
                } catch (e: Exception) {
                    if (cont.isActive) cont.resume(e.toCloudXError().toFailure())
                }
            }
        }

        // `MAIN` runs the block on the main context and `BACKGROUND` on the IO context; any other
        // value runs it in the caller's context. The caller's timeout wraps this switch, so it
        // applies on every path.
        return when (provider.extrasThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { block() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
            else -> block()
        }
    }

    /**
     * Does nothing when no tracker was supplied. The error is converted to its telemetry form only
     * when present.
     */
    private fun trackBidRequestExtrasCollection(network: AdNetwork, durationMs: Long, error: CloudXError?) {
        metricsTelemetryTracker?.track(TelemetryMetric.BidTokenCollection(
            adNetwork = network.networkName,
            duration = durationMs,
            error = error?.toTelemetryError()
        ))
    }
}
