/*
 * Implements the public rewarded ad by passing every call to one FullscreenAdManager built for the
 * REWARDED format. Loading and showing happen in that manager. This class supplies a translator
 * from rewarded wrapper events to generic fullscreen events, and it delivers the reward callback
 * itself. Each listener assignment is forwarded to the manager when it changes.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedAdapterWrapper>,
) : CloudXRewardedAd {

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    /**
     * Declared after both listener properties, whose default null initializers do not run their
     * setters, so nothing touches this manager before it exists. The lambda gets a wrapper event
     * as receiver and the ad as argument, and it returns the fullscreen event to publish. Load and
     * Error fall into the else branch.
     */
    val fullscreenAdManager = FullscreenAdManager(
        TAG, adUnitId, CloudXAdFormat.REWARDED, adLoader,
        { cloudXAd ->
            when (this) {
                is RewardedAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                is RewardedAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                is RewardedAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                is RewardedAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression
                is RewardedAdapterWrapperEvent.Reward -> {
                    // The listener is read when the reward arrives, so one set after load still
                    // receives it. With no listener set, the reward is dropped.
                    listener?.onUserRewarded(cloudXAd, this.reward)
                    null // no event to be published
                }
                else -> null // no event to be published
            }
        }
    )

    override fun destroy() = fullscreenAdManager.destroy()
    override fun isAdReady() = fullscreenAdManager.isAdReady()
    override fun load() = fullscreenAdManager.load()
    override fun setExtraParameter(key: String, value: Any?) = fullscreenAdManager.setExtraParameter(key, value)
    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    private companion object {
        private const val TAG = "RewardedManager"
    }
}
