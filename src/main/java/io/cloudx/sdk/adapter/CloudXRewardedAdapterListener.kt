package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXReward

/**
 * An interstitial adapter's events plus the reward.
 */
interface CloudXRewardedAdapterListener : CloudXInterstitialAdapterListener {
    fun onUserRewarded(reward: CloudXReward, adapterInfo: Bundle? = null)
}
