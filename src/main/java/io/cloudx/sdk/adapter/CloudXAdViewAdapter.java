package io.cloudx.sdk.adapter;

import io.cloudx.sdk.CloudXDestroyable;

import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a base for banner and MREC ad formats.
 * An adapter should inherit both the banner and MREC
 * implementation classes from this class.
 */
public abstract class CloudXAdViewAdapter implements CloudXDestroyable {

    /**
     * Loads an ad.
     *
     * @param params Parameters for loading an ad.
     */
    public abstract void load(@NotNull CloudXAdapterLoadParams params);
}
