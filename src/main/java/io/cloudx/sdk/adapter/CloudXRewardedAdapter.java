package io.cloudx.sdk.adapter;

import io.cloudx.sdk.CloudXDestroyable;

import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a base for rewarded ad formats and provides
 * rewarded ad implementation. An adapter should inherit the rewarded
 * implementation class from this class.
 */
public abstract class CloudXRewardedAdapter implements CloudXDestroyable {

    /**
     * Loads an ad.
     *
     * @param params Parameters for loading ad.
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
     * @param params Parameters for showing ad.
     */
    public abstract void show(@NotNull CloudXAdapterShowParams params);
}
