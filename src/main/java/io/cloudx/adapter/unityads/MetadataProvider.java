package io.cloudx.adapter.unityads;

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
     * All values except adapterApiVersion come from the generated BuildConfig, so the build sets
     * them. Nothing needs editing here.
     */
    private static final @NotNull String adapterVersion = BuildConfig.ADAPTER_VERSION_NAME;
    private static final @NotNull String networkSdkVersion = BuildConfig.UNITY_SDK_VERSION_NAME;
    private static final @NotNull String minimumSdkVersion = BuildConfig.MINIMUM_SDK_VERSION_NAME;
    private static final int minimumSdkVersionCode = BuildConfig.MINIMUM_SDK_VERSION_CODE;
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
