package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a base for factories of banner and MREC ad formats.
 * An adapter should inherit its banner and MREC factory
 * implementation classes from this class.
 */
public abstract class CloudXAdViewAdapterFactory {


    /**
     * Builds the banner or MREC adapter for the given params; must never return null.
     */
    @NotNull
    public abstract CloudXAdViewAdapter create(@NotNull CloudXAdViewAdapterParams params);
}
