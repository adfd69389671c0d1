/*
 * Builds, for one rewarded ad unit, the chain a RewardedManager needs: an AdLoader over an
 * AuctionCoordinator that calls a BidApi and turns bid params into RewardedAdapterWrapperImpl
 * instances. The trackers, signals and config given to the constructor are shared by every manager
 * it builds, while the loader, coordinator and BidApi are new for each call. The network adapter
 * itself is built later: the wrapper holds a function and calls it with a listener, and that
 * function picks the CloudX renderer or a registered network factory.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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

/**
 * Per-unit settings such as timeouts, retries and the reward come from the Config.AdUnit.Rewarded
 * passed in, not from this constructor.
 */
internal class RewardedManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val neftaService: CXNeftaService? = null
) {

    /**
     * This is the only context used below, so adapters, BidApi and the override loader all get the
     * application context and not the caller's.
     */
    private val appContext = context.applicationContext

    /**
     * Branches on params.bid.adNetwork: AdNetwork.CloudX bids go to the SDK's rewarded renderer,
     * and any other network goes to its registered rewarded factory. The listener is the one the
     * wrapper passes to its createRewardedAdapter function.
     */
    private fun createAdapter(
        params: AdapterParams,
        name: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter = if (params.bid.adNetwork == AdNetwork.CloudX) {
        // requireNotNull throws IllegalArgumentException with this message when creativeType is
        // null. Renderer telemetry is tagged with the bid, auction id, Rewarded type and auction
        // payload.
        adapterFactories.renderer.rewarded.create(
            appContext,
            params.bid.adm,
            reward,
            listener,
            requireNotNull(params.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            },
            params.bid.playerConfig,
            MetricsRendererTelemetry(
                metricsTelemetryTracker,
                buildRendererTelemetryContext(
                    bid = params.bid,
                    auctionId = params.auctionId,
                    adType = AdType.Rewarded.name,
                    auctionPayload = params.auctionPayload
                )
            ),
            bidId = params.bid.id,
            adomain = params.bid.adomain
        )
    } else {
        // The !! throws NullPointerException if no rewarded factory is registered for the bid's
        // network. localExtras is always empty here, and the tag is the network's string form
        // followed by RewardedAdapter.
        adapterFactories.rewardedAds[params.bid.adNetwork]!!.create(
            AdapterParamsFactory.createRewardedParams(
                context = appContext,
                adUnitId = params.adUnitId,
                adm = params.bid.adm,
                adapterExtras = params.bid.adapterExtras,
                localExtras = emptyMap(),
                reward = reward,
                adapterListener = listener,
                tag = "${params.bid.adNetwork}RewardedAdapter"
            )
        )
    }

    /**
     * pubBidRequestExtrasProvider is passed on uncalled, so its map is read whenever the
     * coordinator invokes it and is not fixed when the manager is built.
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): RewardedManager {

        // Used only by the AuctionCoordinator; the loader and lifecycle tracker name
        // AdType.Rewarded directly.
        val adType = AdType.Rewarded

        // Each AdapterParams passed to createAdapter yields a new wrapper with its own
        // AdLifecycleTracker, keyed to that bid's auction id and payload. The ad unit's response
        // timeout and retry count configure the BidApi, and its adapter load timeout goes to the
        // AdLoader.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = AdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                auctionCoordinator = AuctionCoordinator(
                    appKey = appKey,
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = adType,
                    bidSignalsProvider = bidSignalsProvider,
                    pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                    neftaService = neftaService,
                    isArbiterEnabled = config.isArbiterEnabledFor(adUnit),
                    bidApi = BidApi(
                        context = appContext,
                        endpoint = config.auctionEndpointUrl,
                        timeoutMillis = adUnit.bidResponseTimeoutMillis,
                        maxRetries = adUnit.bidRequestMaxRetries,
                        eventTelemetryTracker,
                        BidResponseOverrideLoaderFactory.create(appContext),
                    ),
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    createAdapter = { params: AdapterParams ->
                        RewardedAdapterWrapperImpl(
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
                                adType = AdType.Rewarded,
                                auctionPayload = params.auctionPayload
                            ),
                            auctionPayload = params.auctionPayload,
                            bidPayload = params.bid.bidPayload,
                            arbiterAuctionPayload = params.arbiterAuctionPayload,
                            arbiterBidPayload = params.bid.arbiterBidPayload,
                            createRewardedAdapter = { adapterListener: CloudXRewardedAdapterListener ->
                                createAdapter(
                                    params,
                                    adUnit.name,
                                    adUnit.reward,
                                    adapterListener
                                )
                            }
                        )
                    },
                ),
                adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                adType = AdType.Rewarded
            )
        )
    }
}
