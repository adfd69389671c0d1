package io.cloudx.sdk.adapter;

import io.cloudx.sdk.CloudXDestroyable;

import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a base for native ad format. An adapter should inherit
 * the native implementing class from this class.
 */
public abstract class CloudXNativeAdAdapter implements CloudXDestroyable {

    /**
     * Loads an ad.
     *
     * @param params params for loading an ad.
     */
    public abstract void load(@NotNull CloudXAdapterLoadParams params);
}
