/*
 * Adapts the bid MRAID interstitial to the CloudXInterstitialAdapter contract: each adapter method
 * forwards to one MraidBidFullscreen, and the load and show parameters are ignored. Engine
 * callbacks reach the given listener through that object, and destroy releases it.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration

/**
 * Bid MRAID interstitial adapter over a [MraidBidFullscreen]; an interstitial has no completion
 * callback.
 */
internal class MraidBidInterstitial(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    closeButtonDelay: Duration,
    listener: CloudXInterstitialAdapterListener,
    rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
) : CloudXInterstitialAdapter() {

    /**
     * With grantReward = null, an onComplete from the engine returns early, with no telemetry and
     * no callback. "interstitial" names the metrics, such as fullscreen_interstitial_leak.
     */
    private val ad = MraidBidFullscreen(
        context, adm, mraidWebView, closeButtonDelay, "interstitial",
        listener, rendererTelemetry, timeProviderService, grantReward = null,
    )

    override fun load(params: CloudXAdapterLoadParams) = ad.load()

    override fun isAdReady(): Boolean = ad.isAdReady()

    /**
     * A refused show reaches the listener as an ad error rather than being thrown.
     */
    override fun show(params: CloudXAdapterShowParams) = ad.show()

    override fun destroy() = ad.destroy()
}
