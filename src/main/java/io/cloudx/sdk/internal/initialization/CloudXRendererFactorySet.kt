/*
 * Builds the SDK's renderer adapters for a CloudX bid's ad markup. Each of the three nested
 * factories exposes one create method. Banners always get an inline MRAID banner, while
 * interstitial and rewarded ads choose by creativeType between a VAST player and an MRAID view
 * with interstitial placement. Every adapter gets a newly created web view, built through the
 * private helpers at the end so that each creation is wrapped by the telemetry's
 * trackWebViewCreate. The bid id and advertiser domains become an OmidCreativeInfo, which goes to
 * the MRAID web view or directly to the VAST adapter.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.CreativeType
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.resolveCloseButtonDelay
import io.cloudx.sdk.internal.renderer.trackWebViewCreate
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastBidRewarded
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * The SDK's own renderers for CloudX bids, by format: VAST markup plays in the VAST video player,
 * any other markup renders as MRAID HTML. Banners are always MRAID.
 */
internal class CloudXRendererFactorySet {

    /**
     * The factories hold no fields, so create can be called any number of times on the same
     * instance.
     */
    val banner = BannerFactory()
    val interstitial = InterstitialFactory()
    val rewarded = RewardedFactory()

    /**
     * Outside this module a factory can be obtained only from a set, because its constructor is
     * internal.
     */
    class BannerFactory internal constructor() {
        fun create(
            context: Context,
            adm: String,
            adapterListener: CloudXAdViewAdapterListener,
            telemetry: RendererTelemetry,
            bidId: String,
            adomain: List<String>?,
        ): CloudXAdViewAdapter {
            // The web view and the banner both use INLINE placement. The banner also gets the
            // advertising id provider and its own ExternalLinkHandlerImpl, separate from the one
            // created inside the web view.
            return MraidBidBanner(
                context,
                MraidPlacementType.INLINE,
                adm,
                adapterListener,
                createMraidWebView(context, MraidPlacementType.INLINE, telemetry, bidId, adomain),
                AdvertisingIdProvider.instance(context),
                telemetry,
                ExternalLinkHandlerImpl(context),
            )
        }
    }

    class InterstitialFactory internal constructor() {
        fun create(
            context: Context,
            adm: String,
            adapterListener: CloudXInterstitialAdapterListener,
            creativeType: CreativeType,
            playerConfig: PlayerConfig?,
            telemetry: RendererTelemetry,
            bidId: String,
            adomain: List<String>?,
        ): CloudXInterstitialAdapter = when (creativeType) {
            // The VAST adapter receives the whole player config, while the MRAID branch below
            // takes only its close delay.
            CreativeType.VAST -> VastBidInterstitial(
                context,
                adm,
                createVastWebView(context, telemetry),
                playerConfig,
                OmidCreativeInfo(bidId, adomain),
                adapterListener,
                telemetry,
                TimeProviderService(),
            )

            // A null playerConfig passes a null close delay to resolveCloseButtonDelay, which
            // decides the delay in that case.
            CreativeType.MRAID -> MraidBidInterstitial(
                context,
                adm,
                createMraidWebView(context, MraidPlacementType.INTERSTITIAL, telemetry, bidId, adomain),
                resolveCloseButtonDelay(playerConfig?.closeDelay),
                adapterListener,
                telemetry,
                TimeProviderService(),
            )
        }
    }

    class RewardedFactory internal constructor() {
        fun create(
            context: Context,
            adm: String,
            reward: CloudXReward,
            adapterListener: CloudXRewardedAdapterListener,
            creativeType: CreativeType,
            playerConfig: PlayerConfig?,
            telemetry: RendererTelemetry,
            bidId: String,
            adomain: List<String>?,
        ): CloudXRewardedAdapter = when (creativeType) {
            // Built the same way as the VAST interstitial, plus the reward the adapter grants.
            CreativeType.VAST -> VastBidRewarded(
                context,
                adm,
                createVastWebView(context, telemetry),
                playerConfig,
                OmidCreativeInfo(bidId, adomain),
                reward,
                adapterListener,
                telemetry,
                TimeProviderService(),
            )

            // Rewarded MRAID uses the same INTERSTITIAL placement type as interstitials, both for
            // the web view and in its close delay handling.
            CreativeType.MRAID -> MraidBidRewarded(
                context,
                adm,
                createMraidWebView(context, MraidPlacementType.INTERSTITIAL, telemetry, bidId, adomain),
                resolveCloseButtonDelay(playerConfig?.closeDelay),
                reward,
                adapterListener,
                telemetry,
                TimeProviderService(),
            )
        }
    }
}

/**
 * The web view is constructed inside trackWebViewCreate, whose return value is the view itself.
 * The OMID info built from bidId and adomain is attached to that view.
 */
private fun createMraidWebView(
    context: Context,
    placementType: MraidPlacementType,
    telemetry: RendererTelemetry,
    bidId: String,
    adomain: List<String>?,
): MraidWebView = telemetry.trackWebViewCreate {
    MraidWebView(
        context,
        placementType,
        ExternalLinkHandlerImpl(context),
        rendererTelemetry = telemetry,
        omidCreativeInfo = OmidCreativeInfo(bidId, adomain),
    )
}

/**
 * Unlike the MRAID helper, this passes no OMID info to the web view; the VAST adapters receive
 * their OmidCreativeInfo directly.
 */
private fun createVastWebView(context: Context, telemetry: RendererTelemetry): VastWebView =
    telemetry.trackWebViewCreate { VastWebView(context, telemetry) }
