/*
 * Adapts a VAST fullscreen ad to the rewarded adapter contract. Load, readiness, show and destroy
 * go straight to a FullscreenBidAdapterDelegate, which wraps the ad returned by
 * createFullscreenAd. The listener passed to that factory is built before the delegate field is
 * assigned, and it reads the delegate only when a callback fires. Each callback updates the
 * delegate's terminal and loaded marks first and then forwards the matching event to the
 * CloudXRewardedAdapterListener.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * The default createFullscreenAd builds a VastFullscreenAd with isRewarded set to true from the
 * constructor's context, markup, web view, config and OMID info, and passing another factory
 * replaces it.
 */
internal class VastBidRewarded(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    config: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    ttl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(
            context = context,
            adm = adm,
            vastWebView = vastWebView,
            config = config,
            isRewarded = true,
            omidCreativeInfo = omidCreativeInfo,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXRewardedAdapter() {

    // The factory runs during construction, so the ad exists as soon as this adapter does, with
    // the rewarded leak metric name and the ttl handed to the delegate.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_rewarded_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
    )

    override fun load(params: CloudXAdapterLoadParams) = delegate.load()

    override fun isAdReady() = delegate.isAdReady()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result from the delegate's show is converted and reported as an ad error,
        // while a null result leads to no callback here.
        delegate.show()?.let { listener.onAdError(it.toCloudXError()) }
    }

    override fun destroy() = delegate.destroy()

    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        // The delivered and loaded marks are set before the listener hears onAdLoaded, so the
        // delegate already counts as loaded when publisher code reacts.
        override fun onLoad() {
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onShow() = listener.onAdDisplayed()

        // Present failures are tracked under their own metric, and the loaded mark is cleared
        // before the generic internal error goes out.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() = listener.onAdImpression()

        override fun onClick() = listener.onAdClicked()

        // The reward is the one given to the constructor, and unlike onHide this callback leaves
        // the loaded mark in place.
        override fun onComplete() {
            delegate.markTerminalDelivered()
            rendererTelemetry.track("fullscreen_reward_earned")
            listener.onUserRewarded(reward)
        }

        // Clearing the loaded mark on hide means the delegate no longer records this ad as loaded
        // after it closes.
        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }
}
