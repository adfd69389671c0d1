package io.cloudx.sdk.internal.privacy;

import M6.a_2;

import kotlin.enums.EnumEntries;

import org.jetbrains.annotations.NotNull;

/**
 * GPP sections that privacy signals can be read from.
 */
public enum GppTarget {
    EU_TCF,
    US_CA,
    US_NATIONAL;

    @NotNull
    public static EnumEntries<GppTarget> getEntries() {
        return $ENTRIES;
    }

    /**
     * Holds the entries in declaration order: EU_TCF, US_CA, US_NATIONAL.
     */
    private static final /* synthetic */ EnumEntries $ENTRIES = a_2.a(values());

}
