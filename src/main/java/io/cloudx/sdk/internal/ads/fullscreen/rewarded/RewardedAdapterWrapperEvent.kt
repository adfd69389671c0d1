/*
 * Closed set of events a rewarded adapter wrapper reports; only the error and reward cases carry
 * data, and every other case is a singleton object.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

internal sealed class RewardedAdapterWrapperEvent {
    object Load : RewardedAdapterWrapperEvent()
    data class Error(val error: CloudXError) : RewardedAdapterWrapperEvent()

    object Show : RewardedAdapterWrapperEvent()
    object Impression : RewardedAdapterWrapperEvent()
    object Click : RewardedAdapterWrapperEvent()
    object Hide : RewardedAdapterWrapperEvent()
    data class Reward(val reward: CloudXReward) : RewardedAdapterWrapperEvent()
}
