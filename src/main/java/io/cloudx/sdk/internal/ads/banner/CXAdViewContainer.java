package io.cloudx.sdk.internal.ads.banner;

import android.view.View;

import org.jetbrains.annotations.NotNull;

/**
 * A container that receives banner/mrec views to be added or removed.
 */
public interface CXAdViewContainer {

    /**
     * Views passed to either call are never null; the container only adds or removes them.
     */
    void onAdd(@NotNull View view);

    void onRemove(@NotNull View view);
}
