package io.cloudx.sdk.internal.ads.nativead;

import d7.E_2;

import io.cloudx.sdk.CloudXNativeAd;
import io.cloudx.sdk.internal.ads.CXAdapterWrapper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapter wrapper for native ads; adds an event getter and the loaded native ad, which is null
 * until one is loaded.
 */
public interface NativeAdapterWrapper extends CXAdapterWrapper {

    @NotNull
    E_2 getEvent();

    @Nullable
    CloudXNativeAd getLoadedNativeAd();

    /**
     * Static bridges to the CXAdapterWrapper defaults for Java implementors; each passes $this
     * straight through and returns the default's result.
     */
    public final class DefaultImpls {
        @NotNull
        public static Map<String, String> getAdValues(@NotNull NativeAdapterWrapper $this) {
            return CXAdapterWrapper.DefaultImpls.getAdValues($this);
        }

        @Nullable
        public static CloudXNativeAd getNativeAd(@NotNull NativeAdapterWrapper $this) {
            return CXAdapterWrapper.DefaultImpls.getNativeAd($this);
        }
    }
}
