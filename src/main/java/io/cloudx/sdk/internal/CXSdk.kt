package io.cloudx.sdk.internal

import android.content.Context

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Central SDK coordinator and lifecycle manager.
 *
 * This singleton ensures thread-safe SDK initialization using [Mutex],
 * manages shared resources through [CXSdkContext], and orchestrates
 * component lifecycle across all modules.
 *
 * Use [getInstance] to access the singleton.
 */
internal class CXSdk(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXSdk"),
    private val initService: InitializationService = InitializationService(),
    private val telemetryMetricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val ioDispatcher: CoroutineDispatcher = ThreadUtils.ioDispatcher,
) {

    /**
     * Holds the active ConfigService from the most recent initialization.
     * Captured via callback in InitializationService.
     */
    @Volatile
    private var activeConfigService: ConfigService? = null

    /**
     * Generation counter for init cycles.
     * Incremented on each initialization attempt and on each deinitialize() call.
     * The suspend init coroutine checks this after initialization completes to guard
     * against stale results arriving after deinitialize().
     */
    @Volatile
    private var initGeneration: Long = 0L

    private val logger = CXLogger.forComponent("CXSdk")

    // Mutex for thread-safe initialization.
    private val initMutex = Mutex()

    /**
     * Dedicated pool for device-info warm-up providers.
     *
     * Uses [WARM_UP_THREADS] threads so up to 4 providers run concurrently.
     */
    private val warmUpDispatcher = Executors.newFixedThreadPool(WARM_UP_THREADS) { runnable ->
        Thread(runnable, "CXSdkWarmUp").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    private val warmUpScope = ThreadUtils.createScope("CXSdkWarmUp", warmUpDispatcher)

    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)

    /**
     * Observable state of SDK initialization.
     *
     * Observe this StateFlow to react to initialization progress (Uninitialized/Initializing/Initialized).
     */
    val initState: StateFlow<InitializationState> = _initState.asStateFlow()

    /**
     * Returns the SdkContext if SDK is initialized, null otherwise.
     *
     * Derived from the [initState] StateFlow.
     * Returns null when SDK is Uninitialized or Initializing.
     */
    val sdkContext: CXSdkContext?
        get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Launches an async coroutine to set up all SDK components (context, publisher, etc.),
     * and calls [listener] callback on success or failure.
     *
     * State transitions:
     * - Uninitialized → Initializing → Initialized (on success)
     * - Uninitialized → Initializing → Uninitialized (on failure)
     *
     * Validates appKey before initialization - fails immediately if appKey is blank or empty.
     * If already initialized, notifies listener immediately.
     *
     * This method is non-blocking: it returns immediately after launching the init coroutine.
     *
     * @param context Application context (will be converted to applicationContext internally)
     * @param configuration Configuration containing app key and plugin version
     * @param listener Callback invoked with result: [CXSdkConfiguration] on success or [CloudXError] on failure (max 1 call per init)
     */
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) {
        // Only the application context is passed to the long-lived providers, so no Activity is
        // retained.
        val applicationContext = context.applicationContext

        // Start device-info warm-up immediately so it runs concurrently with initialization.
        warmUpDeviceSignals(applicationContext)

        // Listener callbacks run in coroutines of this scope, not on the thread that called
        // initialize().
        scope.launch {
            // Serialises concurrent initialize() calls. A second call waits here, then sees
            // Initialized and succeeds without re-running initialization, or sees Uninitialized
            // after a failure and retries.
            initMutex.withLock {
                when (initState.value) {
                    // Already initialized - return success immediately without re-initialization
                    is InitializationState.Initialized -> {
                        listener?.onInitialized(CXSdkConfiguration)
                    }

                    // Another initialization already started.
                    // This should not normally happen with Mutex, but handle defensively.
                    InitializationState.Initializing -> {
                        logger.w("Unexpected Initializing state inside mutex")
                        listener?.onInitializationFailed(toCloudXError(CloudXErrorCode.INTERNAL_ERROR))
                    }

                    // Uninitialized - perform initialization
                    InitializationState.Uninitialized -> {
                        performInitialization(context.applicationContext, configuration, listener)
                    }
                }
            }
        }
    }

    /**
     * Performs the actual initialization logic. Must be called within initMutex.withLock.
     */
    private suspend fun performInitialization(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) {
        // Validate: Reject blank or empty appKey immediately
        if (configuration.appKey.isBlank()) {
            logger.e("App key is blank or empty")
            // Returns before touching initGeneration or initState, so the state stays
            // Uninitialized and no telemetry is recorded.
            listener?.onInitializationFailed(toCloudXError(CloudXErrorCode.INVALID_APP_KEY))
            return
        }

        // Increment generation before any suspend work
        initGeneration++
        val generation = initGeneration

        // Set inside the mutex, so observers see Initializing for the whole suspended init.
        _initState.value = InitializationState.Initializing
        val (result, initDuration) = try {
            measureTimedValue {
                initializeSdkContext(
                    context = context,
                    configuration = configuration,
                )
            }
        } catch (e: CancellationException) {
            // Reset the state only if no newer init or deinit has taken over
            if (generation == initGeneration) {
                _initState.value = InitializationState.Uninitialized
            }
            // Rethrown so the coroutine still ends as cancelled; no telemetry or listener call
            // happens for a cancelled attempt.
            throw e
        }

        // A deinitialize() or newer init that ran while this one was suspended has changed
        // initGeneration. The result is then dropped without telemetry, state change or listener
        // call, so the listener gets no callback for this attempt.
        if (generation != initGeneration) {
            val resultStatus = if (result.isSuccess) "success" else "failure"
            logger.i("Discarding stale initialization $resultStatus (generation $generation, current $initGeneration)")
            return
        }

        // Recorded only for the current generation. The duration is truncated, so 1.9 ms is
        // reported as 1.
        trackSdkInit(initDuration.inWholeMilliseconds, result.failureOrNull())

        when (result) {
            is CXResult.Success -> {
                val sdkContext = result.value
                logger.i("CloudX SDK initialization succeeded in ${initDuration.inWholeMilliseconds}ms")
                _initState.value = InitializationState.Initialized(sdkContext = sdkContext)
                listener?.onInitialized(CXSdkConfiguration)
                // Background refresh starts only after the state is Initialized and the listener
                // has been told. activeConfigService was set by the callback passed in
                // initializeSdkContext.
                activeConfigService?.startBackgroundRefresh()
            }

            is CXResult.Failure -> {
                val cloudXError = result.error
                logger.e("CloudX SDK initialization failed: ${cloudXError.formattedMessage}", cloudXError.cause)
                // Returning to Uninitialized lets a later initialize() call retry from scratch.
                _initState.value = InitializationState.Uninitialized
                listener?.onInitializationFailed(cloudXError)
            }
        }
    }

    /**
     * Deinitializes the SDK, releasing all shared resources.
     *
     * Cancels all coroutines in the SDK scope, cleans up logger handlers,
     * and stops metrics telemetry tracking.
     *
     * Should be called from the same dispatcher that runs the initialize() coroutine.
     */
    fun deinitialize() {
        logger.i("Deinitializing SDK")

        // Bump generation to invalidate any in-flight suspend init resume.
        initGeneration++

        // Cancel the running coroutines but keep the scopes usable, so a later initialize() runs.
        // This doesn't interrupt currently executing code.
        scope.coroutineContext.cancelChildren()
        // Stops warm-up jobs that have not finished yet; already completed warm-ups are
        // unaffected.
        warmUpScope.coroutineContext.cancelChildren()

        // Cancel the config service. Use activeConfigService for the case when deinitialize
        // is called before initialization has completed.
        activeConfigService?.cancel()
        // These reads rely on initState still being Initialized. They must stay above the state
        // reset at the end, or sdkContext would already be null and nothing here would be stopped.
        sdkContext?.configService?.cancel()
        sdkContext?.neftaService?.cancel()

        // Reset logger handlers
        CXLogger.resetHandlers()

        // Stop tracking telemetry and ILRD and detach collector tracker
        sdkContext?.metricsTelemetryTracker?.stop()
        sdkContext?.ilrdTracker?.stop()
        // Detached whether or not initialization ever completed, since it does not depend on
        // sdkContext.
        telemetryMetricsCollector.detachTracker()
        sdkContext?.adapterPrivacyForwarder?.stopListening()

        // Clear manual privacy state
        ManualPrivacyState.clear()

        // Reset only after every sdkContext-based cleanup above has run.
        _initState.value = InitializationState.Uninitialized
        activeConfigService = null
    }

    /**
     * Initializes the SDK context with all components.
     *
     * Delegates to [InitializationService.initialize]
     *
     * @param context Application context
     * @param configuration Configuration containing app key and plugin version
     * @return CXSdkContext with all initialized components, or CloudXError on failure
     */
    private suspend fun initializeSdkContext(
        context: Context,
        configuration: CloudXInitializationConfiguration,
    ): CXResult<CXSdkContext> {
        return try {
            withContext(ioDispatcher) {
                initService.initialize(
                    context = context,
                    appKey = configuration.appKey,
                    pluginVersion = configuration.pluginVersion,
                    clientCacheConfigCustomizer = { activeConfigService = it },
                )
            }
        } catch (e: CancellationException) {
            // This must come before the generic Exception catch. CancellationException is itself
            // an Exception, so without it cancellation would be turned into an ordinary failure
            // result.
            throw e
        } catch (e: Exception) {
            // Any other exception from the init path becomes a Failure, so it reaches the same
            // failure branch, logging, telemetry and listener call.
            toFailure(
                toCloudXError(e)
            )
        }
    }

    /**
     * Tracks SDK initialization telemetry.
     *
     * Called after initialization completes (success or failure).
     */
    private fun trackSdkInit(durationMs: Long, error: CloudXError? = null) {
        telemetryMetricsCollector.track(
            TelemetryMetric.SdkInit(
                duration = durationMs,
                error = error?.toTelemetryError(),
            )
        )
    }

    /**
     * Starts warm-up coroutines for all device signal providers.
     */
    private fun warmUpDeviceSignals(context: Context) {
        // Seven providers share WARM_UP_THREADS threads. With 4 threads, at most 4 run at once and
        // the other 3 queue. Each runs in its own coroutine, so one failing provider does not
        // cancel the others.
        warmUpScope.launch { UserAgentProvider.instance(context).warmUp() }
        warmUpScope.launch { WebViewInfoProvider.instance(context).warmUp() }
        warmUpScope.launch { AdvertisingIdProvider.instance(context).warmUp() }
        warmUpScope.launch { AppSetIdProvider.instance(context).warmUp() }
        warmUpScope.launch { MobileCarrierProvider.instance(context).warmUp() }
        warmUpScope.launch { AppInfoProvider.instance(context).warmUp() }
        warmUpScope.launch { InstallIdProvider.instance(context).warmUp() }
    }

    companion object {
        /**
         * This bounds warm-up concurrency. Raising it lets more of the seven providers run in
         * parallel.
         */
        private const val WARM_UP_THREADS = 4

        /**
         * lazy uses synchronized mode by default, so concurrent first accesses create only one
         * CXSdk.
         */
        private val _instance: Lazy<CXSdk> = lazy {
            CXSdk()
        }

        /**
         * Returns the singleton instance, lazily created on first access (thread-safe
         * per [lazy] default).
         */
        val instance: CXSdk
            get() = _instance.value

        /**
         * Returns the singleton instance if it has been created, otherwise null.
         *
         * Does NOT force instantiation — unlike [instance]. Internal use only: lets
         * lifecycle code check whether the SDK has ever been touched without
         * accidentally constructing it by accessing [instance].
         */
        internal val instanceOrNull: CXSdk?
            get() = if (_instance.isInitialized()) _instance.value else null
    }
}
