package io.cloudx.sdk.internal.adapter;

import org.jetbrains.annotations.NotNull;

public final class AdapterParamsFactoryKt {

    // [MAJOR].[MINOR].[PATCH]
    @NotNull
    static final String SDK_VERSION = "4.1.7";

    // [MAJOR].[MINOR].[PATCH][000]
    static final int SDK_VERSION_CODE = 4001000 + 7;
}
