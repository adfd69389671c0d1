/*
 * Adapts the bid MRAID rewarded ad to the CloudXRewardedAdapter contract. Every adapter method
 * forwards to one MraidBidFullscreen, and the load and show parameters are ignored. The same
 * listener receives the shared ad callbacks and, on completion, the reward.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration

/**
 * Bid MRAID rewarded adapter over a [MraidBidFullscreen]. The reward is granted when the engine
 * reports completion, i.e. after [closeButtonDelay] of foreground time.
 */
internal class MraidBidRewarded(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    closeButtonDelay: Duration,
    reward: CloudXReward,
    listener: CloudXRewardedAdapterListener,
    rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
) : CloudXRewardedAdapter() {

    /**
     * The reward lambda runs from onComplete only after the delegate is marked terminal and
     * fullscreen_reward_earned is tracked. "rewarded" names the metrics, such as
     * fullscreen_rewarded_present_failed.
     */
    private val ad = MraidBidFullscreen(
        context, adm, mraidWebView, closeButtonDelay, "rewarded",
        listener, rendererTelemetry, timeProviderService, grantReward = { listener.onUserRewarded(reward) },
    )

    override fun load(params: CloudXAdapterLoadParams) = ad.load()

    override fun isAdReady(): Boolean = ad.isAdReady()

    /**
     * Show refusals come back through listener.onAdError, as for the interstitial.
     */
    override fun show(params: CloudXAdapterShowParams) = ad.show()

    override fun destroy() = ad.destroy()
}
