package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * Bid MRAID rewarded adapter: a [MraidFullscreenAd] behind a [FullscreenBidAdapterDelegate]. The
 * reward is granted when the engine reports completion, i.e. after [closeButtonDelay] of
 * foreground time.
 */
internal class MraidBidRewarded(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    closeButtonDelay: Duration,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
) : CloudXRewardedAdapter() {

    // The engine must not call its listener while being built: the listener reads delegate.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = MraidFullscreenAd(
            context,
            adm,
            mraidWebView,
            closeButtonDelay,
            createFullscreenAdListener(),
            rendererTelemetry,
        ),
        leakMetricName = "fullscreen_rewarded_leak",
        ttl = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
        timeProviderService = timeProviderService,
    )

    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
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

        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() = listener.onAdImpression()

        override fun onClick() = listener.onAdClicked()

        override fun onComplete() {
            delegate.markTerminalDelivered()
            rendererTelemetry.track("fullscreen_reward_earned")
            listener.onUserRewarded(reward)
        }

        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }

    override fun load(params: CloudXAdapterLoadParams) = delegate.load()

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result means the show was refused up front.
        delegate.show()?.let { listener.onAdError(it.toCloudXError()) }
    }

    override fun destroy() = delegate.destroy()
}
