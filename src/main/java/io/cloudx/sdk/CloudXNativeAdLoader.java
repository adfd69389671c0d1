package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Destroying the loader comes from CloudXDestroyable. destroy(CloudXAd) below releases a single
 * ad.
 */
public interface CloudXNativeAdLoader extends CloudXDestroyable {
    void setNativeAdListener(@Nullable CloudXNativeAdListener cloudXNativeAdListener);

    @Nullable
    CloudXNativeAdListener getNativeAdListener();

    void setRevenueListener(@Nullable CloudXAdRevenueListener cloudXNativeAdRevenueListener);

    @Nullable
    CloudXAdRevenueListener getRevenueListener();

    void setCustomData(@Nullable String customData);

    void setExtraParameter(@NotNull String key, @Nullable Object value);

    void setLocalExtraParameter(@NotNull String key, @Nullable Object value);

    void setPlacement(@Nullable String placement);

    void setStartVideoUnmuted(boolean startVideoUnmuted);

    boolean isStartVideoUnmuted();

    void setVideoMediaControlsHidden(boolean mediaControlsHidden);

    boolean isVideoMediaControlsHidden();

    void setVideoFullScreenDisabled(boolean videoFullScreenDisabled);

    boolean isVideoFullScreenDisabled();

    /**
     * Takes the view and the ad to render into it explicitly.
     */
    void render(@NotNull CloudXNativeAdView view, @NotNull CloudXAd ad);

    /**
     * Two load forms exist, with and without a target view.
     */
    void loadAd();

    void loadAd(@NotNull CloudXNativeAdView view);

    void destroy(@NotNull CloudXAd ad);
}
