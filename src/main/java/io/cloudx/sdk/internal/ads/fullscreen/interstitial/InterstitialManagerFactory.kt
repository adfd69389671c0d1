/*
 * Builds one InterstitialManager per interstitial ad unit by chaining a bid API client, an auction
 * coordinator and an ad loader, all sharing the trackers, signals provider and optional Nefta
 * service passed to the constructor. The coordinator gets a lambda that turns each bid's
 * AdapterParams into an InterstitialAdapterWrapperImpl with its own AdLifecycleTracker. The
 * wrapper receives a further lambda that calls createAdapter with a listener the wrapper supplies,
 * so the concrete adapter is only built when the wrapper asks for it. CloudX bids go to the
 * built-in renderer, and every other network goes to the adapter factory registered for it.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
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
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val neftaService: CXNeftaService? = null,
) {

    /**
     * The bid API, the override loader and every adapter receive this application-level context,
     * so nothing created here holds on to the context the caller passed in.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Picks the concrete adapter from the bid's network. The listener comes from the wrapper, so
     * adapter callbacks reach the wrapper and its lifecycle tracker.
     */
    private fun createAdapter(
        params: AdapterParams,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter {
        // CloudX bids are rendered from the bid's adm markup by the renderer's interstitial
        // factory. Its telemetry context is built from the bid, the auction id and the ad type
        // name "Interstitial".
        return if (params.bid.adNetwork == AdNetwork.CloudX) {
            // A CloudX bid without a creativeType cannot be rendered, so creation fails here with
            // IllegalArgumentException rather than passing null to the renderer.
            val creativeType = params.bid.creativeType
                ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
            adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = params.bid.adm,
                adapterListener = listener,
                creativeType = creativeType,
                playerConfig = params.bid.playerConfig,
                telemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = params.bid,
                        auctionId = params.auctionId,
                        adType = AdType.Interstitial.name,
                        auctionPayload = params.auctionPayload
                    )
                ),
                bidId = params.bid.id,
                adomain = params.bid.adomain,
            )
        } else {
            // Third-party networks are created through their registered adapter factory.
            AdapterParamsFactory.createInterstitialParams(
                appContext,
                params.adUnitId,
                params.bid.adm,
                params.bid.adapterExtras,
                emptyMap(),
                listener,
                "${params.bid.adNetwork}InterstitialAdapter",
            ).let {
                // If no interstitial factory is registered for the bid's network, the `!!` throws
                // a NullPointerException. The adapter name passed above is the network's string
                // form followed by "InterstitialAdapter".
                adapterFactories.interstitials[params.bid.adNetwork]!!.create(it)
            }
        }
    }

    /**
     * Every call builds a fresh BidApi, coordinator and loader, so managers share only the
     * constructor dependencies. The extras provider is handed over as a function, so the
     * coordinator calls it itself instead of receiving a fixed map.
     */
    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>
    ): InterstitialManager {
        val adType = AdType.Interstitial

        // The endpoint comes from the global config. Timeout and retry count come from this ad
        // unit, so each unit can have its own limits.
        val bidApi = BidApi(
            context = appContext,
            endpoint = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis,
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context = appContext)
        )

        // The arbiter flag is resolved for this specific ad unit. Revenue, payloads and network
        // placement for each wrapper are taken from the params the coordinator passes for that
        // bid.
        val coordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            isArbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            createAdapter = { params ->
                InterstitialAdapterWrapperImpl(
                    adUnitId = params.adUnitId,
                    networkName = params.bid.adNetwork.networkName,
                    networkPlacement = params.bid.networkPlacement,
                    revenue = params.revenue,
                    adLifecycleTracker = AdLifecycleTracker(
                        sessionMetricsTracker = sessionMetricsTracker,
                        eventTelemetryTracker = eventTelemetryTracker,
                        metricsTelemetryTracker = metricsTelemetryTracker,
                        auctionId = params.auctionId,
                        adUnitId = params.adUnitId,
                        bid = params.bid,
                        adType = adType,
                        auctionPayload = params.auctionPayload
                    ),
                    auctionPayload = params.auctionPayload,
                    bidPayload = params.bid.bidPayload,
                    arbiterAuctionPayload = params.arbiterAuctionPayload,
                    arbiterBidPayload = params.bid.arbiterBidPayload,
                    createInterstitialAdapter = { listener -> createAdapter(params, adUnit.name, listener) }
                )
            }
        )

        // The loader runs auctions through the coordinator and bounds each adapter load by the
        // unit's adapterLoadTimeoutMillis.
        val loader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = coordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
        )

        // The manager only gets the unit id and the loader. All auction and adapter wiring stays
        // inside the loader chain built above.
        return InterstitialManager(adUnit.id, loader)
    }
}
