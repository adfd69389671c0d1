package io.cloudx.sdk.adapter;

import io.cloudx.sdk.CloudXDestroyable;

import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a base for interstitial ad formats.
 * An adapter should inherit from this class for the
 * implementation of interstitial ad format.
 */
public abstract class CloudXInterstitialAdapter implements CloudXDestroyable {

    /**
     * Loads an ad.
     *
     * @param params Params for loading an ad.
     */
    public abstract void load(@NotNull CloudXAdapterLoadParams params);


    /**
     * Returns the readiness status of the Ad.
     *
     * @return true if ad is ready for showing.
     */
    public abstract boolean isAdReady();

    /**
     * Shows an ad if it is ready ({@code isAdReady() == true}).
     *
     * @param params Params for showing ad.
     */
    public abstract void show(@NotNull CloudXAdapterShowParams params);
}
