/*
 * A sealed set of ad formats, each with a lowercase name; the banner formats also carry a fixed
 * view size.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.adapter.CloudXAdViewSize

internal sealed class AdType(val name: String) {
    data object Interstitial : AdType("interstitial")
    data object Rewarded : AdType("rewarded")
    data object Native : AdType("native")
    /**
     * Standard and MREC are the only banners, each bound to its matching size.
     */
    sealed class Banner(val size: CloudXAdViewSize, name: String) : AdType(name) {
        data object Standard : Banner(CloudXAdViewSize.Standard, "banner")
        data object MREC : Banner(CloudXAdViewSize.MREC, "mrec")
    }
}
