/*
 * Declares a native ad loader: ad and revenue listeners, custom data, extra and local parameters,
 * placement, video flags, loading with or without a view, rendering a loaded ad and destroying one
 * ad.
 */
package io.cloudx.sdk

interface CloudXNativeAdLoader : CloudXDestroyable {
    var nativeAdListener: CloudXNativeAdListener?

    var revenueListener: CloudXAdRevenueListener?

    fun setCustomData(customData: String?)

    fun setExtraParameter(key: String, value: Any?)

    fun setLocalExtraParameter(key: String, value: Any?)

    fun setPlacement(placement: String?)

    var isStartVideoUnmuted: Boolean

    var isVideoMediaControlsHidden: Boolean

    var isVideoFullScreenDisabled: Boolean

    fun render(adView: CloudXNativeAdView, ad: CloudXAd)

    fun loadAd()

    fun loadAd(adView: CloudXNativeAdView)

    fun destroy(ad: CloudXAd)
}
