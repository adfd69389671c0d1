/*
 * Loads one Meta native or native banner ad from a bid payload and relays its events to a CloudX
 * native adapter listener. load reads the placement id from the server extras, creates the ad
 * object and stores it in a shared field, then starts loading with a listener from
 * createAdListener. On load, that listener reads the stored ad back and wraps it, with an optional
 * MediaView and an AdOptionsView, in a MetaCloudXNativeAd. destroy releases the ad and drops the
 * listener, so any later callback goes to no one.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterErrorListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

internal class MetaNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger
) : CloudXNativeAdAdapter() {

    /**
     * These local-extras keys take effect only when their value is exactly Boolean true. A missing
     * key, false, or a string such as "true" leaves the SDK default.
     */
    companion object {
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"

        // Size of the preloaded icon view, in dp.
        private const val PRELOADED_ICON_SIZE_DP = 40
    }

    /**
     * Volatile because ad callbacks and the isCurrent closure read it. It is null before load,
     * after destroy, and when the placement id is invalid.
     */
    @Volatile private var nativeAdBase: NativeAdBase? = null
    /**
     * Makes sure onAdClosed is sent at most once. Nothing in this class resets it.
     */
    private var closedFired: Boolean = false

    override fun load(params: CloudXAdapterLoadParams) {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        // An invalid id is reported at once, and no ad object is created or stored.
        if (metaPlacementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Meta placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading native ad for Meta placement: $metaPlacementId")

        val adBase = createNativeAdBase(metaPlacementId)
        // Stored before loadAd so that onAdLoaded can find the ad through this field.
        nativeAdBase = adBase

        // Converts dp to pixels, and toInt truncates. At density 2.75 this gives 110 px. At
        // density 1.33, 53.2 becomes 53.
        val iconSizePx = (PRELOADED_ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()

        // withBid loads the given bid markup rather than requesting a fresh auction, and the media
        // cache flag asks the SDK to cache all media.
        val loadConfig = adBase.buildLoadAdConfig()
            .withAdListener(createAdListener(metaPlacementId))
            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
            .withPreloadedIconView(iconSizePx, iconSizePx)
            .withBid(adm)
            .build()
        adBase.loadAd(loadConfig)
    }

    override fun destroy() {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        logger.d("Destroying native ad for Meta placement: $metaPlacementId")
        // The view is unregistered before destroy, while the ad object still exists. Nulling the
        // listener afterwards silences the SDK callbacks still on their way.
        nativeAdBase?.unregisterView()
        nativeAdBase?.destroy()
        nativeAdBase = null
        listener = null
    }

    private fun createNativeAdBase(placementId: String): NativeAdBase {
        // isMetaNativeBanner picks the banner variant, which never gets NativeOptions.
        return if (isMetaNativeBanner(serverExtras)) {
            NativeBannerAd(context, placementId)
        } else {
            NativeAd(context, placementId, buildNativeOptions())
        }
    }

    /**
     * Internal, so the flag handling can be called directly. Each flag starts from the SDK default
     * and is set only for its matching true extra.
     */
    internal fun buildNativeOptions(): NativeAd.NativeOptions {
        return NativeAd.NativeOptions().apply {
            // These options are only passed when creating a NativeAd.
            if (localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] == true) {
                setDisableFullScreen(true)
                logger.d("NativeOptions: disableFullScreen = true")
            }
            if (localExtras[KEY_START_VIDEO_UNMUTED] == true) {
                setUnMuteVolume(true)
                logger.d("NativeOptions: unMuteVolume = true")
            }
            if (localExtras[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] == true) {
                setHideMediaControls(true)
                logger.d("NativeOptions: hideMediaControls = true")
            }
        }
    }

    /**
     * Only logs video events for the placement. Nothing is forwarded to the CloudX listener.
     */
    private fun createMediaViewListener(placementId: String): MediaViewListener {
        return object : MediaViewListener {
            override fun onVolumeChange(view: MediaView, volume: Float) {
                logger.d("MediaView volume change for $placementId: $volume")
            }

            override fun onPause(view: MediaView) {
                logger.d("MediaView video pause for $placementId")
            }

            override fun onPlay(view: MediaView) {
                logger.d("MediaView video play for $placementId")
            }

            override fun onComplete(view: MediaView) {
                logger.d("MediaView video complete for $placementId")
            }

            override fun onEnterFullscreen(view: MediaView) {
                logger.d("MediaView enter fullscreen for $placementId")
            }

            override fun onExitFullscreen(view: MediaView) {
                logger.d("MediaView exit fullscreen for $placementId")
            }

            override fun onFullscreenBackground(view: MediaView) {
                logger.d("MediaView fullscreen background for $placementId")
            }

            override fun onFullscreenForeground(view: MediaView) {
                logger.d("MediaView fullscreen foreground for $placementId")
            }
        }
    }

    private fun createAdListener(metaPlacementId: String): NativeAdListener {
        return object : NativeAdListener {
            override fun onAdLoaded(ad: Ad) {
                logger.d("Native ad loaded for Meta placement: $metaPlacementId")

                // Re-reads the field instead of casting the callback's ad. If destroy ran before
                // loading finished, it is null and the load is reported as no fill.
                val loadedAdBase = nativeAdBase
                if (loadedAdBase == null) {
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                            "Native ad reference lost after load"
                        )
                    )
                    return
                }

                // An invalidated ad cannot be shown; report it as expired.
                if (loadedAdBase.isAdInvalidated) {
                    listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError())
                    return
                }

                // A MediaView is attached only to full native ads. NativeBannerAd gets null.
                val mediaView = if (loadedAdBase !is NativeBannerAd) {
                    MediaView(context).apply {
                        setListener(createMediaViewListener(metaPlacementId))
                    }
                } else {
                    null
                }

                // Reports the AdChoices opt-out as a close, at most once.
                val adOptionsView = AdOptionsView(context, loadedAdBase, null).apply {
                    setOnAdClosedListener {
                        if (closedFired) return@setOnAdClosedListener
                        closedFired = true
                        logger.i("User completed AdChoices opt-out (reported/hid the ad)")
                        listener?.onAdClosed()
                    }
                }

                // isCurrent checks identity when it is called. It turns false once destroy clears
                // the field or the field holds a different ad.
                val cloudXNativeAd = MetaCloudXNativeAd(
                    nativeAdBase = loadedAdBase,
                    mediaView = mediaView,
                    adOptionsView = adOptionsView,
                    logger = logger,
                    isCurrent = { nativeAdBase === loadedAdBase }
                )

                listener?.onNativeAdLoaded(cloudXNativeAd)
            }

            override fun onAdClicked(ad: Ad) {
                logger.d("Native ad clicked for Meta placement: $metaPlacementId")
                listener?.onAdClicked()
            }

            /**
             * The error may be null. The nullable toCloudXError extension turns it into a CloudX
             * error either way.
             */
            override fun onError(ad: Ad, error: AdError?) {
                logger.e("Native ad error for Meta placement $metaPlacementId: ${error?.errorMessage} (${error?.errorCode})")
                listener?.onAdError(error.toCloudXError())
            }

            /**
             * Impressions are reported when the Meta SDK logs them, not when the view is shown.
             */
            override fun onLoggingImpression(ad: Ad) {
                logger.d("Native ad impression for Meta placement: $metaPlacementId")
                listener?.onAdImpression()
            }

            /**
             * Only logged. Loading success is still signalled by onAdLoaded alone.
             */
            override fun onMediaDownloaded(ad: Ad) {
                logger.d("Native ad media downloaded for Meta placement: $metaPlacementId")
            }
        }
    }
}
