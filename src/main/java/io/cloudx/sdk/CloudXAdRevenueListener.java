/*
 * Single callback invoked with the ad whose revenue has been paid.
 */
package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

public interface CloudXAdRevenueListener {
    void onAdRevenuePaid(@NotNull CloudXAd ad);
}
