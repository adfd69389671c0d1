package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a base for privacy settings updates on behalf of a customer.
 */
public abstract class CloudXAdapterPrivacyHandler {

    /**
     * Applies privacy settings to the network/partner SDK.
     *
     * @param params - privacy settings to apply
     */
    public abstract void updatePrivacySettings(@NotNull CloudXAdapterPrivacyParams params);
}
