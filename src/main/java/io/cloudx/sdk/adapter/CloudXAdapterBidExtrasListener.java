package io.cloudx.sdk.adapter;

import io.cloudx.sdk.CloudXError;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An interface for customer's implementation of Bid Extras Completion Handler.
 */
public interface CloudXAdapterBidExtrasListener {

    /**
     * Called to notify Customer that Extras (Bid) generation has been completed.
     *
     * @param extras - generated Extras
     */
    void onExtrasProvided(@NotNull Map<String, String> extras);

    /**
     * Called to notify Customer that Extras (Bid) generation has failed.
     *
     * @param error - details on Extras generation failure.
     */
    void onExtrasProvisionFailed(@NotNull CloudXError error);
}
