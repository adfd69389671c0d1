package io.cloudx.sdk

/**
 * Load, display and click events of an interstitial ad.
 */
interface CloudXInterstitialListener : CloudXFullscreenAdListener
