/*
 * Lists the events a banner wrapper can emit; every one is a singleton except Error, which carries
 * its CloudXError and, being a data class, equals any Error holding an equal error.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

/**
 * Events a banner adapter wrapper emits. BannerManager compares the objects with ==.
 */
internal sealed class BannerAdapterWrapperEvent {
    object Load : BannerAdapterWrapperEvent()
    data class Error(val error: CloudXError) : BannerAdapterWrapperEvent()

    object Show : BannerAdapterWrapperEvent()
    object Impression : BannerAdapterWrapperEvent()
    object Click : BannerAdapterWrapperEvent()
    object Hide : BannerAdapterWrapperEvent()
    object Expanded : BannerAdapterWrapperEvent()
    object Collapsed : BannerAdapterWrapperEvent()
}
