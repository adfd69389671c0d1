/*
 * Reads the banner size and maps each AdType to its public CloudXAdFormat.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

internal fun AdType.size(): CloudXAdViewSize {
    // `check` throws IllegalStateException for non-banners; after it passes, the smart cast lets
    // `size` resolve to Banner.size.
    check(this is AdType.Banner) { "size() called on non-Banner AdType: $this" }
    return size
}

/**
 * Maps each of the five formats to a distinct CloudXAdFormat.
 */
internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.Banner.Standard -> CloudXAdFormat.BANNER
    AdType.Banner.MREC -> CloudXAdFormat.MREC
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.Native -> CloudXAdFormat.NATIVE
    AdType.Rewarded -> CloudXAdFormat.REWARDED
}
