package io.cloudx.sdk.internal.ads.banner;

import d7.E_2;

import io.cloudx.sdk.CloudXNativeAd;
import io.cloudx.sdk.internal.ads.CXAdapterWrapper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BannerAdapterWrapper extends CXAdapterWrapper {

    @NotNull
    E_2 getEvent();

    /**
     * Delegates to the CXAdapterWrapper defaults, which forward to CloudXAd, so banner, base and
     * ad defaults share one implementation.
     */
    final class DefaultImpls {
        @NotNull
        public static Map<String, String> getAdValues(@NotNull BannerAdapterWrapper wrapper) {
            return CXAdapterWrapper.DefaultImpls.getAdValues(wrapper);
        }

        @Nullable
        public static CloudXNativeAd getNativeAd(@NotNull BannerAdapterWrapper wrapper) {
            return CXAdapterWrapper.DefaultImpls.getNativeAd(wrapper);
        }
    }
}
