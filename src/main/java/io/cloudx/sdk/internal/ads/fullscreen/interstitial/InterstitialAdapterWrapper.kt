/*
 * Fixes the fullscreen adapter wrapper's event type to interstitial wrapper events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterWrapper

internal interface InterstitialAdapterWrapper : FullscreenAdAdapterWrapper<InterstitialAdapterWrapperEvent>
