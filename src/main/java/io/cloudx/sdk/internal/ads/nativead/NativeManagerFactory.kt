/*
 * Builds a NativeManager for one native ad unit by wiring a bid client, an auction coordinator and
 * an ad loader together. createNativeManager creates a BidApi from the config's auction endpoint
 * and the unit's timeout and retry settings. It passes that client to an AuctionCoordinator, whose
 * factory lambda wraps each auction result in a NativeAdapterWrapperImpl, and then hands the
 * coordinator to an AdLoader. Each wrapper later calls back into createAdapter, which finds the
 * winning bid's network among the registered native factories and builds the adapter's parameters
 * from that bid. The application context, the three trackers and the signals provider are shared
 * by every manager this factory creates.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    val sessionMetricsTracker: SessionMetricsTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
) {

    /**
     * Keeping the application context rather than the given context means no Activity is held by
     * the clients and adapters built from it: BidApi, the override loader and every native
     * adapter.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Creates a native ad adapter instance for the given network.
     */
    internal fun createAdapter(
        params: AdapterParams,
        adapterLocalExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        // The registry is keyed by the winning bid's ad network. A network with no registered
        // native factory throws IllegalStateException instead of yielding null, so the error
        // reaches whoever triggers adapter creation through the wrapper.
        val factory = adapterFactories.nativeAds[params.bid.adNetwork]
            ?: throw IllegalStateException(
                "No native ad adapter factory registered for '${params.bid.adNetwork.networkName}'. " +
                        "Ensure the ${params.bid.adNetwork.networkName} adapter module is included as a dependency and registers a native ad factory."
            )

        // adm and adapterExtras come from the winning bid, while localExtras come from the caller.
        // logTag interpolates adNetwork itself, not its networkName, so the tag depends on that
        // type's string form.
        val adapterParams = AdapterParamsFactory.createNativeParams(
            context = appContext,
            adUnitId = params.adUnitId,
            adm = params.bid.adm,
            serverExtras = params.bid.adapterExtras,
            localExtras = adapterLocalExtras,
            listener = listener,
            logTag = "${params.bid.adNetwork}NativeAdapter"
        )

        return factory.create(adapterParams)
    }

    /**
     * Each call builds its own BidApi, AuctionCoordinator and AdLoader, so two managers share only
     * the trackers, the signals provider and this factory's context and config.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {

        // The same AdType value feeds the coordinator, the wrapper's ad format, each
        // AdLifecycleTracker and the loader, so all of them report one type.
        val adType = AdType.Native

        // The endpoint is global for the whole config, while the response timeout and retry count
        // are taken per ad unit.
        val auctionClient = BidApi(
            appContext,
            config.auctionEndpointUrl,
            adUnit.bidResponseTimeoutMillis,
            adUnit.bidRequestMaxRetries,
            eventTelemetryTracker,
            BidResponseOverrideLoaderFactory.create(appContext)
        )

        // The trailing lambda builds one NativeAdapterWrapperImpl per set of auction params.
        // placementProvider() and customDataProvider() are read once, when the wrapper is created.
        // adapterLocalExtrasProvider() is read only when the wrapper requests its adapter, so
        // later changes to local extras still reach adapters created after them.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            isArbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = auctionClient,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        ) { auctionParams ->
            NativeAdapterWrapperImpl(
                adFormat = adType.toCloudXAdFormat(),
                adUnitId = auctionParams.adUnitId,
                networkName = auctionParams.bid.networkNameRaw,
                networkPlacement = auctionParams.bid.networkPlacement,
                revenue = auctionParams.revenue,
                placement = placementProvider(),
                customData = customDataProvider(),
                adLifecycleTracker = AdLifecycleTracker(
                    sessionMetricsTracker,
                    eventTelemetryTracker,
                    metricsTelemetryTracker,
                    auctionParams.auctionId,
                    auctionParams.adUnitId,
                    auctionParams.bid,
                    adType,
                    auctionParams.auctionPayload,
                ),
                auctionPayload = auctionParams.auctionPayload,
                bidPayload = auctionParams.bid.bidPayload,
                arbiterAuctionPayload = auctionParams.arbiterAuctionPayload,
                arbiterBidPayload = auctionParams.bid.arbiterBidPayload,
            ) { adapterListener: CloudXNativeAdAdapterListener ->
                createAdapter(auctionParams, adapterLocalExtrasProvider(), adapterListener)
            }
        }

        // The loader drives the coordinator and bounds each adapter load by the unit's
        // adapterLoadTimeoutMillis.
        val adLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType
        )

        // The manager receives only the unit id and the loader; everything auction-related is
        // reachable only through adLoader.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = adLoader
        )
    }
}
