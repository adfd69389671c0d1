package io.cloudx.sdk.adapter;

import io.cloudx.sdk.CloudXError;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for customer's implementation of Init Completion Handler.
 */
public interface CloudXAdapterInitListener {

    /**
     * Called to notify Customer that Adapter Initialization has been completed.
     */
    void onInitialized();

    /**
     * Called to notify Customer that Adapter Initialization has failed.
     *
     * @param error - details on Adapter Initialization failure
     */
    void onInitializationFailed(@NotNull CloudXError error);
}
