package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Mintegral implementation of interstitial advertisements using Header Bidding API.
 * 
 * ## Loading Process
 * 1. `load()` reads the placementId and adUnitId from serverExtras and uses `adm` as the bid token
 * 2. Gets or creates an MBBidNewInterstitialHandler for the placementId and adUnitId
 * 3. Listener is set BEFORE calling loadFromBid()
 * 4. Calls `loadFromBid(adm)` to start loading
 * 5. On success/failure, notifies CloudXInterstitialAdapterListener
 * 6. `isAdReady()` checks `handler.isBidReady()`
 * 
 * ## Show Process
 * 1. `show()` is called
 * 2. Checks if handler exists and is ready
 * 3. Calls `handler.showFromBid(activity)` to display the ad
 * 
 * ## Mintegral Callbacks
 * - onAdShow() -> CloudXInterstitialAdapterListener.onAdDisplayed() and onAdImpression()
 * - onShowFail() -> CloudXInterstitialAdapterListener.onAdError()
 * - onAdClicked() -> CloudXInterstitialAdapterListener.onAdClicked()
 * - onAdClose() -> CloudXInterstitialAdapterListener.onAdHidden()
 */
internal class MintegralInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger
) : CloudXInterstitialAdapter() {

    /**
     * Stays null until a load passes every guard, and destroy clears it again; isAdReady and show
     * treat null as not ready.
     */
    private var adHandler: MBBidNewInterstitialHandler? = null

    override fun destroy() {
        // Just clear references to allow garbage collection
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Mintegral placement: $placementId")
        // After this, isAdReady returns false and show finds no handler. Because the listener is
        // also null, late SDK callbacks and the not-ready error from show are dropped silently.
        adHandler = null
        listener = null
    }

    /**
     * False before any load, after a load that stopped at a guard, and after destroy.
     */
    override fun isAdReady(): Boolean {
        // Query Mintegral SDK handler directly for readiness
        return adHandler?.isBidReady() == true
    }

    /**
     * The guards run in this order: init, placement ID, ad unit ID, bid token. Each one reports
     * exactly one onAdError and returns before a handler is fetched, so adHandler keeps its
     * previous value.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Guard: Check if Mintegral SDK is initialized
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        // Extract placementId and adUnitId separately from serverExtras
        val placementId = getMintegralPlacementId(serverExtras)
        val adUnitId = getMintegralAdUnitId(serverExtras)

        // Guard: Validate placementId
        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        // Guard: Validate adUnitId
        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        // Guard: Validate bid token (passed as adm parameter)
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // Get or create the Mintegral interstitial ad handler with separated placementId and adUnitId
        val handler = MintegralHandlerCache.getOrCreateInterstitialHandler(
            context,
            placementId,
            adUnitId
        ).also {
            // Stored before loadFromBid so isAdReady and onResourceLoadSuccess, which reads the
            // creative ID through adHandler, can see the handler.
            adHandler = it
        }

        // Set the Mintegral listener BEFORE calling loadFromBid
        handler.setInterstitialVideoListener(MintegralInterstitialListener(placementId))

        // Start loading the ad using loadFromBid with the bid token (adm parameter)
        logger.d("Starting to load interstitial ad from bid for Mintegral placement: $placementId")
        // No result is returned here. The outcome arrives through onResourceLoadSuccess or
        // onResourceLoadFail on the listener attached above.
        handler.loadFromBid(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getMintegralPlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Mintegral placement: $placementId")
        // Null means load never reached handler creation, or destroy already ran.
        val handler = adHandler ?: run {
            logger.w("Interstitial ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad handler is null"
                )
            )
            return
        }

        // Check if ad is ready before showing
        if (handler.isBidReady()) {
            logger.d("Showing interstitial ad for Mintegral placement: $placementId")
            // Success or failure is reported later through onAdShow or onShowFail, not here.
            // The handler is shared by the adapters of this ad unit, so the one showing takes its events.
            handler.setInterstitialVideoListener(MintegralInterstitialListener(placementId.orEmpty()))
            handler.showFromBid(params.activity)
        } else {
            logger.w("Interstitial ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not ready to show (isBidReady=false)"
                )
            )
        }
    }

    /**
     * Listener implementation for Mintegral interstitial ad events.
     */
    private inner class MintegralInterstitialListener(
        private val placementId: String
    ) : NewInterstitialListener {

        /**
         * The inner class reads the outer listener and adHandler, so callbacks after destroy reach
         * nothing. Loaded is signalled here, not in onLoadCampaignSuccess.
         */
        override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds?) {
            // This is null if destroy ran first; it is used only for logging.
            val creativeId = adHandler?.getCreativeIdWithUnitId()
            logger.d("Interstitial ad resources loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            // Simply notify CloudX that ad is loaded
            listener?.onAdLoaded()
        }

        override fun onResourceLoadFail(mBridgeIds: MBridgeIds?, errorMsg: String?) {
            logger.e("Interstitial ad failed to load for Mintegral placement $placementId: $errorMsg")
            listener?.onAdError(toMintegralError(errorMsg))
        }

        override fun onAdShow(mBridgeIds: MBridgeIds?) {
            logger.d("Interstitial ad displayed for Mintegral placement: $placementId")
            // One SDK show event produces both CloudX events, in this order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFail(mBridgeIds: MBridgeIds?, errorMsg: String?) {
            logger.e("Interstitial ad failed to show for Mintegral placement $placementId: $errorMsg")
            // A null message falls back to a default text, for example "[Mintegral] Ad display
            // failed".
            val displayError = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                "[Mintegral] ${errorMsg ?: "Ad display failed"}"
            )
            listener?.onAdError(displayError)
        }

        override fun onAdClicked(mBridgeIds: MBridgeIds?) {
            logger.d("Interstitial ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
            logger.d("Interstitial ad closed for Mintegral placement: $placementId")
            // rewardInfo is ignored; closing only maps to onAdHidden.
            listener?.onAdHidden()
        }

        /**
         * Logged only; no CloudX event corresponds to video completion.
         */
        override fun onVideoComplete(mBridgeIds: MBridgeIds?) {
            logger.d("Interstitial video complete for Mintegral placement: $placementId")
        }

        /**
         * Logged only; the loaded state waits for onResourceLoadSuccess.
         */
        override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds?) {
            logger.d("Interstitial campaign loaded for Mintegral placement: $placementId")
        }

        override fun onEndcardShow(mBridgeIds: MBridgeIds?) {
            logger.d("Interstitial endcard displayed for Mintegral placement: $placementId")
        }

        override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
            // Rewards are not supported for interstitials; only logged
            logger.w("Unexpected reward on interstitial ad (not supported): $rewardInfo")
        }
    }
}
