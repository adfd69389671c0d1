package io.cloudx.sdk.internal.ads.nativead;

import io.cloudx.sdk.CloudXNativeAdViewBinder;
import io.cloudx.sdk.R_2;

import org.jetbrains.annotations.NotNull;

/**
 * Default {@link CloudXNativeAdViewBinder}s for the native-in-banner slot. Both layouts share the
 * {@code cloudx_nib_*} view ids of the SDK's resources.
 */
public final class NativeInBannerBinders {

    @NotNull
    public static final NativeInBannerBinders INSTANCE = new NativeInBannerBinders();

    private NativeInBannerBinders() {
    }

    /**
     * Binds no body text view, so this layout does not need cloudx_nib_body. Each call builds a
     * new binder.
     */
    @NotNull
    public final CloudXNativeAdViewBinder compact() {
        return new CloudXNativeAdViewBinder.Builder(R_2.layout.cloudx_native_in_banner_compact)
                .setTitleTextViewId(R_2.id.cloudx_nib_title)
                .setCallToActionButtonId(R_2.id.cloudx_nib_cta)
                .setIconImageViewId(R_2.id.cloudx_nib_icon)
                .setMediaContentViewGroupId(R_2.id.cloudx_nib_media)
                .setOptionsContentViewGroupId(R_2.id.cloudx_nib_options)
                .build();
    }

    /**
     * Binds the same ids as compact, plus cloudx_nib_body for the body text.
     */
    @NotNull
    public final CloudXNativeAdViewBinder mrec() {
        return new CloudXNativeAdViewBinder.Builder(R_2.layout.cloudx_native_in_banner_mrec)
                .setTitleTextViewId(R_2.id.cloudx_nib_title)
                .setBodyTextViewId(R_2.id.cloudx_nib_body)
                .setCallToActionButtonId(R_2.id.cloudx_nib_cta)
                .setIconImageViewId(R_2.id.cloudx_nib_icon)
                .setMediaContentViewGroupId(R_2.id.cloudx_nib_media)
                .setOptionsContentViewGroupId(R_2.id.cloudx_nib_options)
                .build();
    }
}
