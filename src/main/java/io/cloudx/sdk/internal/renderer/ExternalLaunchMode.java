package io.cloudx.sdk.internal.renderer;

import M6.a_2;

import kotlin.enums.EnumEntries;

import org.jetbrains.annotations.NotNull;

/**
 * Ways an external link can be launched: IntentScheme, Activity, CustomTabs.
 */
public enum ExternalLaunchMode {
    IntentScheme,
    Activity,
    CustomTabs;

    @NotNull
    public static EnumEntries<ExternalLaunchMode> getEntries() {
        return $ENTRIES;
    }

    /**
     * Follows declaration order, so reordering the constants changes both ordinals and entry
     * order.
     */
    private static final /* synthetic */ EnumEntries $ENTRIES = a_2.a(values());

}
