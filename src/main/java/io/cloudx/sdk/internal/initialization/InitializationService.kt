/*
 * Builds the SDK's runtime context in one pass and returns it as a CXSdkContext. The public
 * initialize creates the privacy service, clock and config service, then hands off to the private
 * overload. That overload resolves config, wires the telemetry, crash and remote-log tracking,
 * removes old storage files, initializes adapters, builds the optional ILRD, Nefta and arbiter
 * services and creates the four ad manager factories. One TrustedClock, config payload,
 * SDKBlockProvider and set of trackers is shared by all of these components. Adapter failures undo
 * part of the setup, other exceptions wipe the config cache and are rethrown, and coroutine
 * cancellation passes through untouched.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.crash.CrashReportingService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Orchestrates SDK initialization: config fetch, adapter setup, manager creation.
 */
internal class InitializationService(
    private val adapterService: AdapterInitializerService = AdapterInitializerService()
) {

    /**
     * Every log line from this class is tagged with the InitializationService component name.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("InitializationService")

    /**
     * Initializes the SDK with the given parameters.
     *
     * @param context Application context
     * @param appKey CloudX app key
     * @param pluginVersion Optional plugin version passed to the config service
     * @param clientCacheConfigCustomizer Invoked with the created config service before initialization starts
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String? = null,
        clientCacheConfigCustomizer: (ConfigService) -> Unit = {},
    ): CXResult<CXSdkContext> {
        // Only the application context is passed on, so the long-lived services built below never
        // hold whatever shorter-lived context the caller supplied.
        val ctx = context.applicationContext
        val privacyService = PrivacyService(ctx)
        val clock = TrustedClock()

        // The same clock instance is later given to the event, crash, metrics and remote-log
        // trackers, so they all share one time source.
        val configService = ConfigService.create(ctx, appKey, pluginVersion, privacyService, clock)

        // The customizer runs before the try block, so an exception thrown here or in
        // ConfigService.create propagates without the cache wipe below.
        clientCacheConfigCustomizer(configService)

        // Only failures that are thrown are caught here; failures returned as CXResult.Failure
        // reach the caller as values.
        try {
            val deviceInfoProvider = DeviceInfoProvider.instance(ctx)
            return initialize(
                ctx, deviceInfoProvider, appKey,
                pluginVersion, clock, configService
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler so that a cancelled coroutine
            // does not wipe the cache and still ends as cancelled.
            throw e
        } catch (e: Exception) {
            // Wrapped in runCatching so that a failing wipe cannot replace the original exception,
            // which is rethrown next.
            runCatching { configService.wipeCache() }
            throw e
        }
    }

    /**
     * Does the actual wiring in a fixed order: config first, then telemetry, then adapters, then
     * the services and factories that depend on them. It returns a failure in only two cases, a
     * failed config resolution and a failed adapter initialization; every other error is thrown.
     */
    private suspend fun initialize(
        ctx: Context,
        deviceInfoProvider: DeviceInfoProvider,
        appKey: String,
        pluginVersion: String? = null,
        clock: TrustedClock,
        configService: ConfigService,
    ): CXResult<CXSdkContext> {

        // Clears any handlers left over from an earlier initialization, so a RemoteLogHandler
        // added by a previous call is not kept alongside the new one.
        CXLogger.resetHandlers()

        logger.i("Starting SDK initialization with appKey: $appKey")

        // When config resolution fails, its error is returned as a failure without throwing, so
        // the caller's catch block and its cache wipe do not run.
        val configResult = configService.resolveConfig()
        if (configResult is CXResult.Failure) return configResult.error.toFailure()

        val config = configResult.requireSuccess()
        val configPayload = config.configPayload

        // The debug flag only lowers the logcat threshold to VERBOSE; nothing in this method
        // raises it back when the flag is off.
        if (config.deviceConfig.debug) {
            LogcatHandler.minLevel = CloudXLogLevel.VERBOSE
            logger.d("Debug logging enabled via deviceConfig")
        }

        val test = config.deviceConfig.test
        // Any non-zero value turns test mode on. For example, test=2 sets isTestMode to true. The
        // forceTestMode value is read only so it can be logged.
        val isTestMode = test != 0
        if (isTestMode) {
            val forceTestMode = CXDebugConfig.forceTestMode
            logger.d("Test mode enabled via deviceConfig (test=$test, forceTestMode=$forceTestMode)")
        }

        // The returned device info is discarded, so this call is made only for its effect inside
        // the provider.
        deviceInfoProvider.getDeviceInfo()

        val sdkBlockProvider = SDKBlockProvider(ctx, pluginVersion = pluginVersion)
        val sdkBlock = sdkBlockProvider.create()

        val telemetryEventsConfig = config.telemetryEventsConfig
        val telemetryEventsEndpoints = EventTelemetryEndpoints.create(config)
        // The retry base delay is converted from seconds to milliseconds. For example,
        // retryBaseDelaySeconds = 2 gives 1_000 * 2 = 2000 ms.
        val eventTelemetryApi = EventTelemetryApi(
            context = ctx,
            sdkKey = appKey,
            maxRetries = telemetryEventsConfig.maxRetries,
            retryBaseDelayMs = (1_000 * telemetryEventsConfig.retryBaseDelaySeconds).toLong()
        )
        // Pending telemetry events are kept one per line in a JSONL file in filesDir, capped at
        // the configured byte size, so they can be retried on a later start.
        val eventTelemetryStore = CXPendingEventStore(
            storeFile = File(ctx.filesDir, "cloudx_pending_telemetry_events.jsonl"),
            eventSerializer = PendingTelemetryEvent::toJsonLine,
            lineParser = { PendingTelemetryEvent.fromJsonLine(it) },
            maxStoreSizeBytes = telemetryEventsConfig.maxPendingStoreSizeBytes
        )
        val eventTelemetryTracker = EventTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = configPayload,
            endpoints = telemetryEventsEndpoints,
            api = eventTelemetryApi,
            pendingEventStore = eventTelemetryStore,
            trustedClock = clock,
            oncePerAuctionEvents = telemetryEventsConfig.oncePerAuctionEvents
        )
        val sessionTracker = SessionMetricsTracker()

        // Events saved by an earlier run are retried before the init event for this run is
        // tracked.
        eventTelemetryTracker.retryPendingEvents()
        eventTelemetryTracker.trackInit()

        val crashTelemetryApi = CrashTelemetryApi(
            context = ctx,
            sdkKey = appKey
        )

        val crashTelemetryTracker = CrashTelemetryTracker.create(
            context = ctx,
            sdkBlock = sdkBlock,
            configPayload = configPayload,
            endpoint = config.sdkCrashEndpointUrl,
            api = crashTelemetryApi,
            clock = clock
        )

        val crashReportingService = CrashReportingService(crashTelemetryTracker)

        // The crash handler is registered before any stored crash from an earlier run is sent, so
        // a crash during the send is also captured.
        crashReportingService.registerSdkCrashHandler()
        crashReportingService.sendPendingCrash()

        // Configure metrics tracker and collector
        val metricsTelemetryApi = MetricsTelemetryApi(
            context = ctx,
            sdkKey = appKey
        )
        val metricsTelemetryTracker = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = configPayload,
            endpoint = config.sdkMetricsEndpointUrl,
            api = metricsTelemetryApi,
            config = config.telemetryMetricsConfig,
            clock = clock
        )
        // Attaching to the shared collector instance routes metrics recorded anywhere through
        // TelemetryMetricsCollector.instance to this run's tracker.
        TelemetryMetricsCollector.instance.attachTracker(metricsTelemetryTracker)

        // Remote Log Telemetry Tracker
        if (config.remoteLogConfig != null && config.sdkLogEndpointUrl != null) {
            // Remote logging is set up only when both the remote log config and its endpoint are
            // present; otherwise no remote handler is added after the reset above.
            val remoteLogApi = RemoteLogTelemetryApi(
                context = ctx,
                sdkKey = appKey
            )
            val remoteLogTracker = RemoteLogTelemetryTracker(
                sdkBlockProvider = sdkBlockProvider,
                configPayload = configPayload,
                endpoint = config.sdkLogEndpointUrl,
                api = remoteLogApi,
                config = config.telemetryLogsConfig,
                clock = clock
            )
            // The handler is added after the reset at the start of this method, so it remains the
            // only remote handler until the next reset.
            CXLogger.addHandler(RemoteLogHandler(config.remoteLogConfig, remoteLogTracker))
        }

        // Clear legacy DB and pending event files
        val dbFile = ctx.getDatabasePath("cloudx")
        // The SQLite companion files are deleted only when the main database file exists;
        // File.delete returns false rather than throwing when a file is absent.
        if (dbFile.exists()) {
            dbFile.delete()
            File("${dbFile.path}-shm").delete()
            File("${dbFile.path}-wal").delete()
            File("${dbFile.path}-journal").delete()
        }
        // These two files are deleted without checking whether they exist, which does no harm when
        // they are missing.
        File(ctx.filesDir, "cloudx_pending_winloss.jsonl").delete()
        File(ctx.filesDir, "cloudx_pending_tracking.jsonl").delete()

        // The forwarder starts listening and pushes the current privacy state before adapters are
        // initialized, and it is stopped again if adapter initialization fails.
        val adapterPrivacyForwarder = AdapterPrivacyForwarder(ctx, tracker = metricsTelemetryTracker)
        adapterPrivacyForwarder.startListening()
        adapterPrivacyForwarder.pushToAdapters()

        // Initialize adapters for the configured bidders
        val readinessRegistry = AdapterReadinessRegistry()
        // Adapters for the configured bidders are initialized here and record their readiness in
        // the registry, which the bid request extras collector reads later.
        val adapterResult = adapterService.resolveAndInitialize(
            context = ctx,
            enabledBidders = config.bidders,
            telemetryTracker = metricsTelemetryTracker,
            registry = readinessRegistry,
            isTestMode = isTestMode,
        )

        // On adapter failure the listener, log handlers and config cache are rolled back before
        // the failure is returned. The wipe here is not wrapped, so if it throws, the caller's
        // catch block runs and wipes again.
        if (adapterResult is CXResult.Failure) {
            adapterPrivacyForwarder.stopListening()
            CXLogger.resetHandlers()
            configService.wipeCache()
            return adapterResult
        }

        val adapterFactories = adapterResult.requireSuccess()

        // ILRD tracking exists only when an ad revenue endpoint is configured; otherwise
        // ilrdTracker is null in the returned context. The URL value itself is not passed into the
        // tracker here.
        val ilrdTracker = config.sdkAdRevenueEndpointUrl?.let {
            logger.i("adRevenue (ILRD) tracking enabled")
            IlrdTracker(
                ilrdService = IlrdService(
                    providers = mapOf(
                        IlrdProvider.Platform.AppLovin to ApplovinIlrd(ctx, accountName = config.accountName),
                        IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                    )
                ),
                eventTelemetryTracker = eventTelemetryTracker,
                auctionResults = AdLoader.auctionResults
            )
        }

        // Nefta is built only when an init URL is configured, and that URL is given to CXNeftaApi.
        // The service, or null, goes only to the interstitial and rewarded factories.
        val neftaService = config.neftaInitUrl?.let {
            CXNeftaService(
                stateRepo = CXNeftaStateRepository.create(ctx),
                requestProvider = CXNeftaRequestProvider(ctx, config.country),
                api = CXNeftaApi(ctx, it)
            )
        }

        // The arbiter is built only when an endpoint is configured and uses the configured
        // timeout; otherwise arbiterService is null.
        val arbiterService = config.arbiterEndpointUrl?.let {
            logger.i("Arbiter enabled: $it")
            ArbiterService(
                appKey = appKey,
                api = ArbiterApi(ctx, it, config.arbiterTimeoutMs),
                requestProvider = ArbiterRequestProvider(
                    sdkBlockProvider = sdkBlockProvider,
                    configPayloadToken = configPayload
                ),
            )
        }

        // Create BidSignalsProvider with bid request extras collection
        val bidRequestExtrasCollector = AdapterBidRequestExtrasCollector(
            context = ctx,
            providers = adapterFactories.adapterBidRequestExtrasProviders,
            readiness = readinessRegistry,
            bidderInitData = config.bidders.mapValues { it.value.initData },
            timeoutsMs = config.bidders.mapNotNull { (network, item) ->
                item.bidRequestExtrasTimeoutMs?.let { network to it }
            }.toMap(),
            metricsTelemetryTracker = metricsTelemetryTracker,
        )
        // The extras collector above receives init data for every configured bidder but timeouts
        // only for bidders that set one. For example, bidders a with 300 ms and b with null give
        // the timeouts {a=300}. The provider also fetches DeviceInfoProvider.instance(ctx) again
        // rather than using the deviceInfoProvider parameter.
        val bidSignalsProvider = BidSignalsProvider(
            sessionMetricsTracker = sessionTracker,
            sdkBlockProvider = sdkBlockProvider,
            adapterBidRequestExtrasCollector = bidRequestExtrasCollector,
            configPayloadToken = configPayload,
            deviceInfoProvider = DeviceInfoProvider.instance(ctx),
            advertisingIdProvider = AdvertisingIdProvider.instance(ctx)
        )

        // Create ad manager factories
        val adManagerFactories = createAdFactories(
            context = ctx,
            appKey = appKey,
            config = config,
            adapterFactories = adapterFactories,
            sessionTracker = sessionTracker,
            eventTracker = eventTelemetryTracker,
            metricsTracker = metricsTelemetryTracker,
            bidSignalsProvider = bidSignalsProvider,
            neftaService = neftaService,
        )

        // Returns the assembled context. The arbiter service, ILRD tracker and Nefta service may
        // each be null, depending on which endpoints the config supplied.
        return CXSdkContext(
            config = config,
            configService = configService,
            bannerManagerFactory = adManagerFactories.banner,
            interstitialManagerFactory = adManagerFactories.interstitial,
            rewardedManagerFactory = adManagerFactories.rewarded,
            nativeManagerFactory = adManagerFactories.native,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adapterPrivacyForwarder = adapterPrivacyForwarder,
            arbiterService = arbiterService,
            ilrdTracker = ilrdTracker,
            neftaService = neftaService,
        ).toSuccess()
    }

    /**
     * Builds the four ad manager factories from the same config, adapter factories, trackers and
     * bid signals provider. Only the interstitial and rewarded factories receive the Nefta
     * service, and the banner factory is the only one built without a context.
     */
    private fun createAdFactories(
        context: Context,
        appKey: String,
        config: Config,
        adapterFactories: AdapterFactories,
        sessionTracker: SessionMetricsTracker,
        eventTracker: EventTelemetryTracker,
        metricsTracker: MetricsTelemetryTracker,
        bidSignalsProvider: BidSignalsProvider,
        neftaService: CXNeftaService?,
    ): AdManagerFactories {
        return AdManagerFactories(
            banner = BannerManagerFactory(
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
            ),
            interstitial = InterstitialManagerFactory(
                context = context,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                neftaService = neftaService,
            ),
            rewarded = RewardedManagerFactory(
                context = context,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                neftaService = neftaService,
            ),
            native = NativeManagerFactory(
                context = context,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionTracker,
                eventTelemetryTracker = eventTracker,
                metricsTelemetryTracker = metricsTracker,
                bidSignalsProvider = bidSignalsProvider,
            ),
        )
    }

    /**
     * Groups the four factories so that createAdFactories can return them as a single value, which
     * initialize then spreads into CXSdkContext.
     */
    private data class AdManagerFactories(
        val banner: BannerManagerFactory,
        val interstitial: InterstitialManagerFactory,
        val rewarded: RewardedManagerFactory,
        val native: NativeManagerFactory,
    )

}
