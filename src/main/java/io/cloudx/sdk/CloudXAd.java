package io.cloudx.sdk;

import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CloudXAd {

    @NotNull
    String getAdUnitId();

    @Nullable
    String getPlacement();

    @NotNull
    String getNetworkName();

    @Nullable
    String getNetworkPlacement();

    @NotNull
    CloudXAdFormat getAdFormat();

    /**
     * @return Revenue value.
     */
    double getRevenue();

    /**
     * Additional ad values for some formats
     */
    @NotNull
    Map<String, String> getAdValues();

    /**
     * Non-null value for native ads
     */
    @Nullable
    CloudXNativeAd getNativeAd();

    // Default implementations for the optional members.
    final class DefaultImpls {
        /**
         * Fallback for Java implementers: no extra values.
         */
        public static @NotNull Map<String, String> getAdValues(@NotNull CloudXAd ad) {
            return MapsKt.emptyMap();
        }

        /**
         * Null matches the contract that only native ads return a non-null value.
         */
        public static @Nullable CloudXNativeAd getNativeAd(@NotNull CloudXAd ad) {
            return null;
        }
    }
}
