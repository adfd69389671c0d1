/*
 * Callbacks for ad loads, load failures (given only the unit ID), and clicks.
 */
package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

public interface CloudXAdListener {
    void onAdLoaded(@NotNull CloudXAd ad);

    void onAdLoadFailed(@NotNull String adUnitId, @NotNull CloudXError error);

    void onAdClicked(@NotNull CloudXAd ad);
}
