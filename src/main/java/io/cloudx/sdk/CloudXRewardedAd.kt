package io.cloudx.sdk

/**
 * A rewarded ad: load it, show it once [isAdReady] says so, and reward the user on
 * [CloudXRewardedListener.onUserRewarded].
 */
interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>
