package io.cloudx.adapter.mintegral;

import org.jetbrains.annotations.NotNull;

/**
 * These repeat the MetadataProvider literals by hand, so a version bump must edit both files.
 */
public final class MintegralMetadataProviderKt {
    public static final @NotNull String AdapterVersion = "17.1.61.0";
    public static final @NotNull String MintegralSdkVersion = "17.1.61";
}
