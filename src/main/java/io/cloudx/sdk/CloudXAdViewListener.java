/*
 * Extends the base ad callbacks with expand and collapse notifications for views.
 */
package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

public interface CloudXAdViewListener extends CloudXAdListener {
    void onAdExpanded(@NotNull CloudXAd ad);

    void onAdCollapsed(@NotNull CloudXAd ad);
}
