package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXReward

/**
 * The reward of a rewarded ad unit as the config gives it.
 */
data class CXReward(
    override val amount: Int,
    val currencyLabel: String,
) : CloudXReward {
    override val label: String get() = currencyLabel
}
