package io.cloudx.adapter.meta

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeBannerAd

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * A loaded Meta native or native-banner ad as the SDK renders it. The media and AdChoices views
 * are Meta's own; the SDK moves them into its containers.
 *
 * @param isCurrent False once the adapter has destroyed this ad or loaded another one.
 */
internal class MetaCloudXNativeAd(
    private val nativeAdBase: NativeAdBase,
    override val mediaView: MediaView?,
    private val adOptionsView: AdOptionsView,
    private val logger: CloudXLogger,
    private val isCurrent: () -> Boolean,
) : CloudXNativeAd {

    override val optionsView: View get() = adOptionsView

    override val title: String? get() = nativeAdBase.adHeadline

    override val advertiser: String? get() = nativeAdBase.advertiserName

    override val body: String? get() = nativeAdBase.adBodyText

    override val callToAction: String? get() = nativeAdBase.adCallToAction

    // The icon was preloaded during the load (withPreloadedIconView).
    override val icon: CloudXNativeAdImage?
        get() = nativeAdBase.preloadedIconViewDrawable?.let { CloudXNativeAdImage(drawable = it) }

    // Meta draws its main image or video only inside its MediaView.
    override val mainImage: CloudXNativeAdImage? get() = null

    override val starRating: Double? get() = null

    // Not known before Meta's MediaView lays out its content; 0 means unknown.
    override val mediaContentAspectRatio: Float get() = 0f

    override val isExpired: Boolean get() = nativeAdBase.isAdInvalidated || !isCurrent()

    /**
     * Registers the container and its clickable views with Meta, which then tracks impression
     * and clicks. False when the ad is expired or replaced.
     */
    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        if (isExpired) {
            logger.w("Meta native ad is expired or no longer current; not registering views")
            return false
        }
        when (nativeAdBase) {
            is NativeAd -> nativeAdBase.registerViewForInteraction(container, mediaView, clickableViews)
            is NativeBannerAd -> nativeAdBase.registerViewForInteraction(
                container,
                clickableViews.filterIsInstance<ImageView>().firstOrNull(),
                clickableViews
            )
            else -> return false
        }
        return true
    }
}
