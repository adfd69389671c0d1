package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdExtendedListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adapter for Meta's fullscreen rewarded ad format.
 * Extends CloudXRewardedAdapter to provide rewarded ad functionality through Meta's SDK.
 *
 * @param context Application context
 * @param serverExtras Configuration parameters including Meta placement ID
 * @param adm Ad markup ("bid") the ad is loaded with
 * @param reward Reward passed to the listener when the user is rewarded
 * @param logger Logger for this adapter instance
 */
internal class MetaRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {

    private var ad: RewardedVideoAd? = null

    // Guard flag: onAdHidden() must fire only once, whichever of Meta's
    // onRewardedVideoActivityDestroyed / onRewardedVideoClosed callbacks comes first.
    private val onAdHiddenCalled = AtomicBoolean(false)

    // Tracks whether onRewardedVideoCompleted() fired, so onRewardedVideoClosed() can
    // distinguish a completed video from an early close.
    private val hasGrantedReward = AtomicBoolean(false)

    /**
     * This returns false when no ad instance exists, when it hasn't loaded, or when Meta has
     * invalidated it. A loaded but invalidated ad is not ready.
     */
    override fun isAdReady(): Boolean = ad?.let { it.isAdLoaded && !it.isAdInvalidated } ?: false

    override fun load(params: CloudXAdapterLoadParams) {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        // A missing or empty placement ID fails the load before any Meta ad object is created, so
        // `ad` keeps whatever it held before.
        if (metaPlacementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty"))
            return
        }

        logger.d("Loading rewarded ad for Meta placement: $metaPlacementId")

        ad = RewardedVideoAd(context, metaPlacementId)

        // If ad is already loaded, fire onLoaded immediately
        ad?.let { a ->
            if (a.isAdLoaded && !a.isAdInvalidated) {
                logger.d("Rewarded ad already loaded for Meta placement: $metaPlacementId")
                listener?.onAdLoaded()
                return
            }
        }

        // Load rewarded ad with the bid
        val adConfig = ad!!.buildLoadAdConfig()
            .withAdListener(createRewardedAdListener(metaPlacementId))
            .withBid(adm)
            .build()

        ad?.loadAd(adConfig)
    }

    private fun createRewardedAdListener(metaPlacementId: String) = object : RewardedVideoAdExtendedListener {
        override fun onError(ad: Ad?, adError: AdError?) {
            logger.e("Rewarded ad error for Meta placement $metaPlacementId with error: ${adError?.errorMessage} (${adError?.errorCode})")
            listener?.onAdError(adError.toCloudXError())
        }

        override fun onAdLoaded(ad: Ad?) {
            logger.d("Rewarded ad loaded successfully for Meta placement: $metaPlacementId")
            listener?.onAdLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            logger.d("Rewarded ad clicked for Meta placement: $metaPlacementId")
            listener?.onAdClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            logger.d("Rewarded ad impression logged for Meta placement: $metaPlacementId")
            // Displayed is reported on Meta's impression callback, not when show() is called, so
            // onAdDisplayed() and onAdImpression() always arrive together.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onRewardedVideoCompleted() {
            logger.d("Rewarded ad completed for Meta placement: $metaPlacementId")
            // Mark the video as completed; onRewardedVideoClosed() below uses this flag
            // to decide whether to grant the reward.
            hasGrantedReward.set(true)
        }

        override fun onRewardedVideoActivityDestroyed() {
            logger.d("Rewarded ad Activity destroyed for Meta placement: $metaPlacementId")
            // This path reports the ad as hidden without granting any reward. Reward can only come
            // from onRewardedVideoClosed(), and only if it wins the flag.
            if (onAdHiddenCalled.compareAndSet(false, true)) {
                listener?.onAdHidden()
            }
        }

        override fun onRewardedVideoClosed() {
            // The reward is granted only if onRewardedVideoCompleted() fired, unless the
            // server extras say to always reward users via [shouldAlwaysRewardUser].
            logger.d("Rewarded ad closed for Meta placement: $metaPlacementId")
            // Whichever of this and onRewardedVideoActivityDestroyed() runs first wins. If the
            // Activity-destroyed callback wins, this block is skipped, so onUserRewarded() never
            // fires for that show.
            if (onAdHiddenCalled.compareAndSet(false, true)) {
                // The reward is granted when the video completed or when the server extras force
                // it. An early close without that override still reports onAdHidden() but gives no
                // reward.
                if (hasGrantedReward.get() || serverExtras.shouldAlwaysRewardUser()) {
                    logger.d("Rewarded user for Meta placement: $metaPlacementId")
                    listener?.onUserRewarded(reward)
                }
                listener?.onAdHidden()
            }
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The placement ID is read here only for logging. show() does not check it.
        val metaPlacementId = serverExtras.getMetaPlacementId()
        logger.d("Attempting to show rewarded ad for Meta placement: $metaPlacementId")

        // Failures are split into two codes: a null or unloaded ad gives ADAPTER_AD_NOT_READY, and
        // a loaded but invalidated ad gives ADAPTER_AD_EXPIRED.
        ad?.let { a ->
            if (a.isAdLoaded) {
                if (a.isAdInvalidated) {
                    logger.w("Rewarded ad invalidated for Meta placement: $metaPlacementId")
                    listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Rewarded ad is invalidated"))
                } else {
                    logger.d("Showing rewarded ad for Meta placement: $metaPlacementId")
                    a.show()
                }
            } else {
                logger.w("Rewarded ad not ready to show for Meta placement: $metaPlacementId")
                listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded"))
            }
        } ?: run {
            logger.w("Rewarded ad not ready to show for Meta placement: $metaPlacementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded"))
        }
    }

    override fun destroy() {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        logger.d("Destroying rewarded ad for Meta placement: $metaPlacementId")

        ad?.let { a ->
            a.destroy()
        }
        // Once this is null, isAdReady() returns false and show() reports not-ready.
        ad = null
        // Null the listener so late SDK callbacks after destroy are no-ops.
        listener = null
    }
}
