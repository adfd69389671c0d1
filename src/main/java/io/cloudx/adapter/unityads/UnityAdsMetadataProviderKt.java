package io.cloudx.adapter.unityads;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the same BuildConfig fields as MetadataProvider, so the two cannot drift apart.
 */
public final class UnityAdsMetadataProviderKt {
    public static final @NotNull String AdapterVersion = BuildConfig.ADAPTER_VERSION_NAME;
    public static final @NotNull String UnityAdsSdkVersion = BuildConfig.UNITY_SDK_VERSION_NAME;
}
