package io.cloudx.adapter.mintegral;

import androidx.annotation.Keep;

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider;

import org.jetbrains.annotations.NotNull;

@Keep
@SuppressWarnings("MemberVisibilityCanBePrivate")
public final class MetadataProvider extends CloudXAdapterMetadataProvider {

    /**
     * Single shared instance. The constructor is private, so no other instance can be made.
     */
    public static final @NotNull MetadataProvider INSTANCE = new MetadataProvider();

    private MetadataProvider() {
    }

    /**
     * These literals are duplicated in MintegralMetadataProviderKt. Change both files together.
     */
    private static final @NotNull String adapterVersion = "17.1.61.0";
    private static final @NotNull String networkSdkVersion = "17.1.61";
    private static final @NotNull String minimumSdkVersion = "4.0.0";
    /**
     * Keep this in step with minimumSdkVersion above. Both describe the same minimum, so change
     * them together.
     */
    private static final int minimumSdkVersionCode = 4000000;
    private static final int adapterApiVersion = 1;

    @Override
    public @NotNull String getAdapterVersion() {
        return adapterVersion;
    }

    @Override
    public @NotNull String getNetworkSdkVersion() {
        return networkSdkVersion;
    }

    @Override
    public @NotNull String getMinimumSdkVersion() {
        return minimumSdkVersion;
    }

    @Override
    public int getMinimumSdkVersionCode() {
        return minimumSdkVersionCode;
    }

    @Override
    public int getAdapterApiVersion() {
        return adapterApiVersion;
    }
}
