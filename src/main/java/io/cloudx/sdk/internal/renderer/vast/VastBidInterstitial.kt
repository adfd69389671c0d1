/*
 * Adapts a VAST fullscreen ad to the CloudX interstitial adapter contract. On construction, it
 * builds one FullscreenAd through the injectable factory, which by default is a non-rewarded
 * VastFullscreenAd, and gives it to FullscreenBidAdapterDelegate. load, show, isAdReady and
 * destroy pass straight to the delegate. The engine listener turns ad events into publisher
 * callbacks. Load, load error, show error and hide mark terminal delivery on the delegate and set
 * or clear its loaded flag before the publisher listener is notified.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo

import kotlin.time.Duration

/**
 * Bid VAST interstitial adapter. State and callback engine is delegated to
 * [FullscreenBidAdapterDelegate]; this class owns only the VAST-specific
 * [FullscreenAd] construction and the terminal-callback translation.
 */
internal class VastBidInterstitial(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    config: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    adTtl: Duration = FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(
            context = context,
            adm = adm,
            vastWebView = vastWebView,
            config = config,
            isRewarded = false,
            omidCreativeInfo = omidCreativeInfo,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXInterstitialAdapter() {

    // The factory is called once here with the engine listener, so each adapter instance owns a
    // single FullscreenAd.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_interstitial_leak",
        ttl = adTtl,
        timeProviderService = timeProviderService,
    )

    // Callbacks reach the delegate only when they fire, after construction has assigned it.
    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        override fun onLoad() {
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        // Both the load and show failure paths report the same ADAPTER_INTERNAL_ERROR code to the
        // publisher.
        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onShow() {
            listener.onAdDisplayed()
        }

        // Unlike onLoadError, this path also records a present-failed telemetry event.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_interstitial_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        // Completion is not forwarded, because the interstitial listener has no callback for it.
        override fun onComplete() = Unit

        override fun onClick() {
            listener.onAdClicked()
        }

        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }

        override fun onImpression() {
            listener.onAdImpression()
        }
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null error from delegate.show is reported to the listener right away; null reports
        // nothing here, and later events arrive through the engine listener.
        delegate.show()?.let { error -> listener.onAdError(error.toCloudXError()) }
    }

    override fun destroy() {
        delegate.destroy()
    }
}
