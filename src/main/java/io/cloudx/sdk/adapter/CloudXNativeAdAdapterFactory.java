package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

/**
 * An adapter SDK should inherit its implementation of native format from
 * this class (native implementation class).
 */
public abstract class CloudXNativeAdAdapterFactory {


    /**
     * Builds the native ad adapter for the given params; must never return null.
     */
    @NotNull
    public abstract CloudXNativeAdAdapter create(@NotNull CloudXNativeAdAdapterParams params);

}
