package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

/**
 * An adapter SDK should inherit its implementation of Interstitial from
 * this class (interstitial implementation class).
 */
public abstract class CloudXInterstitialAdapterFactory {


    /**
     * Builds the interstitial adapter for the given params; must never return null.
     */
    @NotNull
    public abstract CloudXInterstitialAdapter create(@NotNull CloudXInterstitialAdapterParams params);
}
