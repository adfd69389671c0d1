package io.cloudx.sdk

/**
 * The reward an ad unit grants: an amount of a named currency.
 */
interface CloudXReward {
    val amount: Int
    val label: String
}
