package io.cloudx.sdk

/**
 * An interstitial ad: load it, then show it once [isAdReady] says so.
 */
interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>
