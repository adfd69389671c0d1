package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves adapter factories and initializes enabled adapters during SDK start-up.
 *
 * Init gate. After config and adapter resolution, the SDK launches each enabled
 * adapter's `initialize(...)` bridge concurrently, then applies the **init gate**:
 * it waits for each adapter to finish but at most its soft init timeout
 * ([Config.Bidder.softInitTimeoutMs]).
 * The slowest enabled adapter therefore sets the gate. On expiry the gate opens;
 * a gate-expiry with adapters still initializing is logged and a per-adapter soft timeout is emitted.
 *
 * Timing. The gate wait per adapter is bounded by its soft timeout, so a slow adapter cannot hold
 * the gate open. Adapters past their soft timeout stay in progress in [AdapterReadinessRegistry].
 *
 * It records adapter readiness in [AdapterReadinessRegistry].
 *
 * @param adapterResolver Resolves adapter network names to factories.
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    /**
     * Scope under which `initialize` bridge calls run. It is owned by this service rather than the
     * caller, so a still-running adapter init is not cancelled when the init gate opens.
     */
    private val backgroundScope: CoroutineScope = ThreadUtils.createIOScope("AdapterInitializerService"),
) {
    private val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Emitted once for each adapter whose init settles, whether before or after the gate. A null
     * error means success.
     */
    private fun trackAdapterInit(
        telemetryTracker: MetricsTelemetryTracker,
        network: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        telemetryTracker.track(
            TelemetryMetric.AdapterInit(
                adNetwork = network.networkName,
                duration = durationMs,
                error = error?.toTelemetryError(),
            ),
        )
    }

    /**
     * Resolves and initializes adapters.
     *
     * Outcomes:
     * - `Success(adapterFactories)`: resolution succeeded and enabled adapters were initialized.
     * - `Failure(error)`: adapter resolution failed.
     *
     * Side effects:
     * - Calls adapter `initialize(...)` bridge methods through adapter initializers, via the init gate.
     * - Updates [registry] readiness for each enabled bidder network.
     * - Emits [TelemetryMetric.AdapterInit], [TelemetryMetric.AdapterInitSoftTimeout], and [TelemetryMetric.AdapterInitAll] for startup observability.
     *
     * @param context Android context used by adapter initializers.
     * @param enabledBidders Bidder networks enabled by current config.
     * @param telemetryTracker Tracker for adapter initialization metrics.
     * @param registry Readiness registry that should reflect initialization progress.
     * @param isTestMode Whether adapters should be initialized in test mode.
     * @return Adapter factories for later auction dispatch.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        enabledBidders: Map<AdNetwork, Config.Bidder>,
        telemetryTracker: MetricsTelemetryTracker,
        registry: AdapterReadinessRegistry,
        isTestMode: Boolean,
    ): CXResult<AdapterFactories> {
        val adaptersResult = withIOContext { adapterResolver.resolveAdapterFactories(enabledBidders.keys, telemetryTracker) }
        // A resolution failure returns before any adapter is started, so the registry is left
        // untouched.
        if (adaptersResult is CXResult.Failure) return adaptersResult

        val adapterFactories = adaptersResult.requireSuccess()
        // Only enabled bidders that have an initializer are counted. For example, 3 enabled
        // bidders with 1 missing initializer give totalAdapters = 2.
        val totalAdapters = adapterFactories.initializers.count { it.key in enabledBidders }
        // The timer starts after resolution, so AdapterInitAll measures only the gate wait. It
        // does not cover the full init of adapters that run past their soft timeout.
        val adapterInitTimer = TimeSource.Monotonic.markNow()
        initializeAdapters(
            context = context,
            enabledBidders = enabledBidders,
            adapterFactories = adapterFactories,
            telemetryTracker = telemetryTracker,
            registry = registry,
            isTestMode = isTestMode,
        )
        telemetryTracker.track(
            TelemetryMetric.AdapterInitAll(
                duration = adapterInitTimer.elapsedNow().inWholeMilliseconds,
                adapterCount = totalAdapters,
            ),
        )
        return adapterFactories.toSuccess()
    }

    /**
     * Initializes all enabled adapters and opens the init gate once each adapter has settled
     * or reached its soft init timeout.
     *
     * @param context Android context required by adapter initializers.
     * @param enabledBidders Bidder networks enabled by current config.
     * @param adapterFactories Resolved adapter factory bundle.
     * @param telemetryTracker Tracker for per-adapter initialization metrics.
     * @param registry Readiness registry updated as adapters start and finish.
     * @param isTestMode Whether adapters should initialize in test mode.
     */
    private suspend fun initializeAdapters(
        context: Context,
        enabledBidders: Map<AdNetwork, Config.Bidder>,
        adapterFactories: AdapterFactories,
        telemetryTracker: MetricsTelemetryTracker,
        registry: AdapterReadinessRegistry,
        isTestMode: Boolean,
    ) {
        val initializers = adapterFactories.initializers
        // Names are sorted so the log line is stable regardless of map iteration order.
        logger.i("Initializing adapters for: ${enabledBidders.keys.map { it.networkName }.sorted().joinToString()}")

        coroutineScope {
            val jobs =
                enabledBidders.entries.map { (adNetwork, bidderConfig) ->
                    val initializer = initializers[adNetwork]
                    // A missing initializer gets no registry entry or telemetry, so it never shows
                    // up as still initializing at the gate.
                    if (initializer == null) {
                        logger.w("No initializer found for $adNetwork")
                        null
                    } else {
                        async {
                            // Taken before the launch. The AdapterInit duration is measured in the
                            // background and can exceed softTimeoutMs when the adapter outlives
                            // the gate.
                            val startedAt = TimeSource.Monotonic.markNow()
                            val softTimeoutMs = bidderConfig.softInitTimeoutMs
                            logger.i("Initializing adapter for $adNetwork (softTimeoutMs=$softTimeoutMs)")

                            // Completed by the background init launched below. The per-adapter coroutine
                            // ([async] above) only waits on it and on the timeout — it never calls the init API
                            // itself, so a blocking `initialize(...)` cannot prevent the gate timeout from firing.
                            val initDone = CompletableDeferred<Unit>()

                            // Marked before the background launch, so the adapter is already in
                            // progress when the gate later reads registry.inProgress(), and
                            // markStarted always comes before markReady or markFailed.
                            registry.markStarted(adNetwork)

                            // Run the init bridge on the service-owned background scope so it keeps
                            // running past the soft init timeout.
                            backgroundScope.launch {
                                val initParams = bidderConfig.initData
                                val result = awaitAdapterInit(initializer, context, initParams, isTestMode, adNetwork)
                                when (result) {
                                    is CXResult.Success -> registry.markReady(adNetwork)
                                    is CXResult.Failure -> registry.markFailed(adNetwork)
                                }

                                val error = result.failureOrNull()
                                error?.let {
                                    logger.e("Failed to initialize adapter for $adNetwork: ${it.formattedMessage}", it.cause)
                                }

                                trackAdapterInit(
                                    telemetryTracker = telemetryTracker,
                                    network = adNetwork,
                                    durationMs = startedAt.elapsedNow().inWholeMilliseconds,
                                    error = error,
                                )

                                // Completed only after the registry and telemetry are updated, so
                                // when the gate sees initDone it also sees the adapter's final
                                // readiness state.
                                initDone.complete(Unit)
                            }

                            // Wait for either adapter to come back, or until soft init timeout.
                            select<Unit> {
                                initDone.onAwait { }
                                // Firing this clause does not cancel the background launch. The
                                // adapter stays in progress in the registry and may still mark
                                // itself ready or failed later. A zero or negative soft timeout
                                // selects this clause immediately unless init has already
                                // finished.
                                onTimeout(softTimeoutMs) {
                                    // Soft timeout: record it and release the gate; the adapter init keeps running.
                                    telemetryTracker.track(
                                        TelemetryMetric.AdapterInitSoftTimeout(adNetwork = adNetwork.networkName, duration = softTimeoutMs),
                                    )
                                }
                            }
                        }
                    }
                }
            // Await only the jobs that were actually started; missing initializers (null) have
            // nothing in-flight and must not stall the gate.
            jobs.filterNotNull().awaitAll()
        }

        // The gate opens once every adapter has settled or hit its soft timeout. Adapters still
        // in progress at this point may settle later.
        val stillInitializing = registry.inProgress()
        // This is a snapshot taken when the gate opens. Networks listed here may settle right
        // after.
        if (stillInitializing.isNotEmpty()) {
            // Sorted for the same stable ordering as the start-up log line.
            logger.w("Init gate released; still initializing past soft deadline: ${stillInitializing.map { it.networkName }.sorted().joinToString()}")
        }
    }

    /**
     * Suspends until an adapter initializer completes and returns its initialization result.
     *
     * This is the bridge boundary between the SDK's coroutine model and the adapter's
     * `CloudXAdapterInitializer.initialize(...)` API.
     *
     * @param initializer Adapter initializer supplied by the resolved adapter factory.
     * @param context Android context required by adapter initialization.
     * @param params Network-specific initialization payload from config.
     * @param isTestMode Whether the adapter should initialize in test mode.
     * @param network Ad network used for diagnostic context.
     * @return Successful initialization, or normalized CloudX failure.
     */
    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        params: Bundle?,
        isTestMode: Boolean,
        network: AdNetwork,
    ): CXResult<Unit> {
        // This is wrapped in a lambda so the same bridge code can run under whichever context the
        // initializer's thread requirement picks.
        val block: suspend () -> CXResult<Unit> = {
            suspendCancellableCoroutine { cont ->
                val initListener =
                    object : CloudXAdapterInitListener {
                        override fun onInitialized() {
                            // The guard keeps only the first outcome. A second callback, or a
                            // callback after a thrown exception already resumed, is ignored
                            // instead of resuming an already finished continuation, which would
                            // throw.
                            if (cont.isActive) {
                                cont.resume(Unit.toSuccess())
                            }
                        }

                        override fun onInitializationFailed(error: CloudXError) {
                            if (cont.isActive) {
                                cont.resume(CXResult.Failure(error))
                            }
                        }
                    }

                val adapterInitParams =
                    AdapterParamsFactory.createInitParams(
                        context = context,
                        params = params,
                        isTestMode = isTestMode,
                        initListener = initListener,
                        logTag = "${network}AdapterInitializer",
                    )

                try {
                    initializer.initialize(adapterInitParams)
                } catch (@Suppress("TooGenericExceptionCaught") ce: CancellationException) { // this is in a suspend lambda
                    throw ce
                } catch (@Suppress("TooGenericExceptionCaught") e: Exception) { // side effect call
                    if (cont.isActive) {
                        cont.resume(e.toCloudXError().toFailure())
                    }
                }
            }
        }

        // Determine dispatcher based on adapter requirement
        return when (initializer.initThreadRequirement) {
            // Only the synchronous part of initialize runs on the main thread. The suspension
            // waiting for the listener does not block it.
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { block() }
            // Any other requirement falls through to the current dispatcher, which here is the one
            // from backgroundScope's launch.
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
            else -> block() // Run on calling dispatcher
        }
    }
}
