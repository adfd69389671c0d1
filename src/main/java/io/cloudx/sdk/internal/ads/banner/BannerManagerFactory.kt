/*
 * Builds a BannerManager for one banner ad view by chaining two parts. The first is an
 * AuctionCoordinator, which requests bids through BidApi and wraps each bid it hands out in a
 * BannerAdapterWrapperImpl. The second is an AdLoader that tries those wrappers in rank order.
 * Each wrapper receives a lambda that builds its network adapter, so the adapter is created only
 * when the wrapper invokes it with its listener. Placement and custom data are read from the
 * view's providers each time a wrapper is built, so the values current at that moment are used.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.toAdType
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the app-wide values every manager it builds shares: app key, config, the registered
 * adapter factories, trackers and the bid signals provider.
 */
internal class BannerManagerFactory(
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
) {

    /**
     * CloudX bids use the built-in banner renderer, other networks their banner adapter factory. A
     * network that only has a native factory fills the slot through [NativeBannerBridge].
     */
    private fun createAdapter(
        context: Context,
        params: AdapterParams,
        adType: AdType.Banner,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        val bid = params.bid
        // Bids from AdNetwork.CloudX always take the renderer path and never reach the factory
        // maps below.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // The renderer's telemetry is given the bid, auction id, ad type name and auction
            // payload, so render metrics can be tied to their auction.
            return adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                adapterListener = listener,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = params.auctionId,
                        adType = adType.name,
                        auctionPayload = params.auctionPayload
                    )
                ),
                bidId = bid.id,
                adomain = bid.adomain,
            )
        }
        // localExtras is always empty here, and the server extras come from the bid's
        // adapterExtras.
        val adViewParams = AdapterParamsFactory.createAdViewParams(
            context = context,
            adUnitId = params.adUnitId,
            adm = bid.adm,
            serverExtras = bid.adapterExtras,
            localExtras = emptyMap(),
            adViewSize = adType.size,
            listener = listener,
            logTag = "${bid.adNetwork}BannerAdapter",
        )
        // When a network has both a banner and a native factory, the banner factory wins.
        adapterFactories.banners[bid.adNetwork]?.let { return it.create(adViewParams) }
        // A network with neither kind of factory ends in an IllegalStateException.
        val nativeFactory = adapterFactories.nativeAds[bid.adNetwork]
            ?: throw IllegalStateException("No banner or native ad adapter factory registered for '${bid.adNetwork.networkName}'")
        // The bridge gets the same banner params, so the native adapter is driven with the slot's
        // size and the banner listener.
        return NativeBannerBridge(adViewParams, nativeFactory)
    }

    /**
     * Builds the loader chain for one ad view. The view supplies its context, the container the
     * loaded banners go into, its visibility for the refresh timer, and providers for the values
     * the app sets on it.
     */
    fun createBannerManager(
        context: Context,
        adUnit: Config.AdUnit.Banner,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): BannerManager {
        // The cast throws ClassCastException if this ad unit does not map to AdType.Banner.
        val adType = adUnit.toAdType() as AdType.Banner

        // BidApi is given the application context, while adapters later built by the trailing
        // lambda get the context passed in here. That lambda runs once for each bid the
        // coordinator wraps.
        val coordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            isArbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = BidApi(
                context.applicationContext,
                config.auctionEndpointUrl,
                adUnit.bidResponseTimeoutMillis,
                adUnit.bidRequestMaxRetries,
                eventTelemetryTracker,
                BidResponseOverrideLoaderFactory.create(context.applicationContext)
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        ) { params ->
            BannerAdapterWrapperImpl(
                adFormat = adType.toCloudXAdFormat(),
                adUnitId = params.adUnitId,
                networkName = params.bid.adNetwork.networkName,
                networkPlacement = params.bid.networkPlacement,
                revenue = params.revenue,
                placement = placementProvider(),
                customData = customDataProvider(),
                adLifecycleTracker = AdLifecycleTracker(
                    sessionMetricsTracker,
                    eventTelemetryTracker,
                    metricsTelemetryTracker,
                    params.auctionId,
                    params.adUnitId,
                    params.bid,
                    adType,
                    params.auctionPayload,
                ),
                adViewContainer = adViewContainer,
                auctionPayload = params.auctionPayload,
                bidPayload = params.bid.bidPayload,
                arbiterAuctionPayload = params.arbiterAuctionPayload,
                arbiterBidPayload = params.bid.arbiterBidPayload,
            ) { listener -> createAdapter(context, params, adType, listener) }
        }

        // Each bid's load is bounded by the ad unit's adapter load timeout.
        val adLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = coordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
        )

        // refreshSeconds uses integer division, so 30500 ms gives 30 and anything under 1000 ms
        // gives 0.
        return BannerManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            bannerVisibility = bannerVisibility,
            refreshSeconds = adUnit.autoRefreshIntervalMs / 1000,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )
    }
}
