package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * What the bid MRAID interstitial and rewarded adapters share: a [MraidFullscreenAd] behind a
 * [FullscreenBidAdapterDelegate], whose engine callbacks become adapter callbacks. [format] names
 * the telemetry; [grantReward], given for a rewarded ad only, runs on completion.
 */
internal class MraidBidFullscreen(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    closeButtonDelay: Duration,
    private val format: String,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    private val grantReward: (() -> Unit)?,
) {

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
        leakMetricName = "fullscreen_${format}_leak",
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
            rendererTelemetry.track("fullscreen_${format}_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() = listener.onAdImpression()

        override fun onClick() = listener.onAdClicked()

        // Only a rewarded ad has a completion: its reward.
        override fun onComplete() {
            val grant = grantReward ?: return
            delegate.markTerminalDelivered()
            rendererTelemetry.track("fullscreen_reward_earned")
            grant()
        }

        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }

    fun load() = delegate.load()

    fun isAdReady(): Boolean = delegate.isAdReady()

    fun show() {
        // A non-null result means the show was refused up front.
        delegate.show()?.let { listener.onAdError(it.toCloudXError()) }
    }

    fun destroy() = delegate.destroy()
}
