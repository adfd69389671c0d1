package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError

/**
 * Events an interstitial adapter wrapper emits. InterstitialManager maps Load and Error to no
 * fullscreen event.
 */
internal sealed class InterstitialAdapterWrapperEvent {
    object Load : InterstitialAdapterWrapperEvent()
    data class Error(val error: CloudXError) : InterstitialAdapterWrapperEvent()

    object Show : InterstitialAdapterWrapperEvent()
    object Impression : InterstitialAdapterWrapperEvent()
    object Click : InterstitialAdapterWrapperEvent()
    object Hide : InterstitialAdapterWrapperEvent()
}
