package io.cloudx.sdk

import android.view.View
import android.view.ViewGroup

/**
 * The assets of a loaded native ad, supplied by the network adapter. Only videoDuration and
 * isVideoContent have defaults; every other member must be implemented.
 */
interface CloudXNativeAd {
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean

    val mediaView: View?

    val optionsView: View?

    val title: String?

    val advertiser: String?

    val body: String?

    val callToAction: String?

    val icon: CloudXNativeAdImage?

    val mainImage: CloudXNativeAdImage?

    val starRating: Double?

    /**
     * Non-video default: zero duration, which pairs with isVideoContent returning false.
     */
    val videoDuration: Double get() = 0.0

    val isVideoContent: Boolean get() = false

    val mediaContentAspectRatio: Float

    val isExpired: Boolean
}
