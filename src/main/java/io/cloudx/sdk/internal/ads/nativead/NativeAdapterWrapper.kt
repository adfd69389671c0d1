package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

/**
 * Adapter wrapper for native ads; adds the event flow and the loaded native ad, which is null
 * until one is loaded.
 */
internal interface NativeAdapterWrapper : CXAdapterWrapper {

    val event: SharedFlow<NativeAdapterWrapperEvent>

    val loadedNativeAd: CloudXNativeAd?
}
