package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

/**
 * An adapter SDK should inherit its implementation of Rewarded from
 * this class (rewarded implementation class).
 */
public abstract class CloudXRewardedAdapterFactory {

    /**
     * Builds the rewarded adapter for the given params; must never return null.
     */
    @NotNull
    public abstract CloudXRewardedAdapter create(@NotNull CloudXRewardedAdapterParams params);

}
