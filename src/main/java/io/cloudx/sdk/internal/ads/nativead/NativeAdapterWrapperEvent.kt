/*
 * Models the events reported for a native ad as a sealed hierarchy: loaded, impression, click,
 * closed, error and expired, with the loaded and impression events carrying an optional Bundle of
 * extra info.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

internal sealed class NativeAdapterWrapperEvent {
    data class NativeAdLoaded(val nativeAd: CloudXNativeAd, val extraInfo: Bundle?) :
        NativeAdapterWrapperEvent()

    data class Impression(val extraInfo: Bundle?) :
        NativeAdapterWrapperEvent()

    object Closed : NativeAdapterWrapperEvent()
    object Click : NativeAdapterWrapperEvent()
    data class Error(val error: CloudXError) : NativeAdapterWrapperEvent()

    object Expired : NativeAdapterWrapperEvent()
}
