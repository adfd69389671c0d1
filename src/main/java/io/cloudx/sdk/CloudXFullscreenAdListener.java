/*
 * Extends the base ad callbacks with displayed, display-failed (with an error) and hidden events.
 */
package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

public interface CloudXFullscreenAdListener extends CloudXAdListener {
    void onAdDisplayed(@NotNull CloudXAd ad);

    void onAdDisplayFailed(@NotNull CloudXAd ad, @NotNull CloudXError error);

    void onAdHidden(@NotNull CloudXAd ad);
}
