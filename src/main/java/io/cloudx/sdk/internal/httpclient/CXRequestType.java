package io.cloudx.sdk.internal.httpclient;

import M6.a_2;

import kotlin.enums.EnumEntries;

import org.jetbrains.annotations.NotNull;

public enum CXRequestType {
    CONFIG,
    BID,
    ARBITER;

    @NotNull
    public static EnumEntries<CXRequestType> getEntries() {
        return $ENTRIES;
    }

    /**
     * Built once from values() in declaration order; getEntries always returns this same list.
     */
    private static final /* synthetic */ EnumEntries $ENTRIES = a_2.a(values());

}
