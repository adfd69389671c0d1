package io.cloudx.sdk.internal.ads.fullscreen;

import android.app.Activity;

import d7.E_2;

import io.cloudx.sdk.CloudXNativeAd;
import io.cloudx.sdk.internal.ads.CXAdapterWrapper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds show and a readiness check to CXAdapterWrapper for full-screen formats. The activity must
 * not be null, but both ids may be null.
 */
public interface FullscreenAdAdapterWrapper<Event> extends CXAdapterWrapper {

    @NotNull
    E_2 getEvent();

    /**
     * Shows an ad if it is ready ({@code isAdReady() == true}).
     *
     * @param activity Activity to show the ad in.
     * @param prgPartId Optional part id.
     * @param placementId Optional placement id.
     */
    void show(@NotNull Activity activity, @Nullable String prgPartId, @Nullable String placementId);

    boolean isAdReady();

    /**
     * Forwards the same way the banner wrapper does, so changing the CXAdapterWrapper defaults
     * changes both wrappers.
     */
    final class DefaultImpls {
        @NotNull
        public static <Event> Map<String, String> getAdValues(@NotNull FullscreenAdAdapterWrapper<Event> wrapper) {
            return CXAdapterWrapper.DefaultImpls.getAdValues(wrapper);
        }

        @Nullable
        public static <Event> CloudXNativeAd getNativeAd(@NotNull FullscreenAdAdapterWrapper<Event> wrapper) {
            return CXAdapterWrapper.DefaultImpls.getNativeAd(wrapper);
        }
    }
}
