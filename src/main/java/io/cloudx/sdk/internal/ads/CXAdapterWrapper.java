package io.cloudx.sdk.internal.ads;

import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXDestroyable;
import io.cloudx.sdk.CloudXNativeAd;

import java.util.Map;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CXAdapterWrapper extends LastErrorEvent, CloudXDestroyable, CloudXAd {

    /**
     * Takes a Continuation, so the result can come back directly or later through that
     * continuation.
     */
    @Nullable
    Object load(@NotNull Continuation continuation);

    /**
     * Forwards to the CloudXAd defaults, so a wrapper that overrides neither method behaves like a
     * plain CloudXAd.
     */
    final class DefaultImpls {
        @NotNull
        public static Map<String, String> getAdValues(@NotNull CXAdapterWrapper wrapper) {
            return CloudXAd.DefaultImpls.getAdValues(wrapper);
        }

        @Nullable
        public static CloudXNativeAd getNativeAd(@NotNull CXAdapterWrapper wrapper) {
            return CloudXAd.DefaultImpls.getNativeAd(wrapper);
        }
    }
}
