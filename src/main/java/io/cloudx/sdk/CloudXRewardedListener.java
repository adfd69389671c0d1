/*
 * Fullscreen ad callbacks plus a notification carrying the reward earned.
 */
package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

public interface CloudXRewardedListener extends CloudXFullscreenAdListener {
    void onUserRewarded(@NotNull CloudXAd ad, @NotNull CloudXReward reward);
}
