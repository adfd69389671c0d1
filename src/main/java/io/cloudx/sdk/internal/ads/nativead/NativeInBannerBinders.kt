/*
 * Builds the two default native-in-banner view binders, each tying a bundled layout to its asset
 * views by the shared view ids; every call builds a new binder.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.R

/**
 * Default [CloudXNativeAdViewBinder]s for the native-in-banner slot. Both layouts share the
 * `cloudx_nib_*` view ids of the SDK's resources.
 */
internal object NativeInBannerBinders {

    /**
     * Binds no body text view, unlike mrec.
     */
    fun compact(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_compact)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()

    /**
     * Same views as compact plus the body text view.
     */
    fun mrec(): CloudXNativeAdViewBinder =
        CloudXNativeAdViewBinder.Builder(R.layout.cloudx_native_in_banner_mrec)
            .setTitleTextViewId(R.id.cloudx_nib_title)
            .setBodyTextViewId(R.id.cloudx_nib_body)
            .setCallToActionButtonId(R.id.cloudx_nib_cta)
            .setIconImageViewId(R.id.cloudx_nib_icon)
            .setMediaContentViewGroupId(R.id.cloudx_nib_media)
            .setOptionsContentViewGroupId(R.id.cloudx_nib_options)
            .build()
}
