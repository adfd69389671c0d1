package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The interstitial returned by CloudX.createInterstitial; it follows the same flow as CXRewardedAd.
 */
internal class CXInterstitialAd(
    private val adUnitId: String
) : CloudXInterstitialAd {

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            interstitialManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            interstitialManager?.revenueListener = value
        }

    private val logger: CloudXLogger = CXLogger.forAdUnit("CXInterstitialAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXInterstitialAd")

    @Volatile
    private var isDestroyed = false
    private val pubBidRequestExtras: PubBidRequestExtras = PubBidRequestExtras()
    private var interstitialManager: InterstitialManager? = null
    private var adUnitError: CloudXError? = null

    private val initJob = scope.launch {
        val initialized = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized
        val sdkContext = initialized.sdkContext

        when (val result = sdkContext.config.validateInterstitialAdUnit(adUnitId)) {
            is CXResult.Success -> {
                val created = sdkContext.interstitialManagerFactory.createInterstitialManager(
                    result.value,
                    pubBidRequestExtras::snapshot
                )
                created.listener = listener
                created.revenueListener = revenueListener
                interstitialManager = created
            }

            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (isDestroyed.guardDestroyed(logger, "destroy")) return
        isDestroyed = true
        initJob.cancel()
        scope.cancel()
        listener = null
        revenueListener = null
        interstitialManager?.destroy()
        interstitialManager = null
    }

    override fun isAdReady(): Boolean = interstitialManager?.isAdReady() == true

    override fun load() {
        logger.i("load()")
        if (isDestroyed.guardDestroyed(logger, "load")) return

        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        interstitialManager?.let { manager ->
            manager.load()
            return
        }

        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        scope.launch {
            initJob.join()
            if (isDestroyed) return@launch
            val error = adUnitError
            if (error != null) {
                listener?.onAdLoadFailed(adUnitId, error)
                return@launch
            }
            val manager = interstitialManager
            if (manager != null) {
                manager.load()
            } else {
                val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                    "InterstitialManager unavailable after initialization"
                )
                logger.e(error.formattedMessage)
                listener?.onAdLoadFailed(adUnitId, error)
            }
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        logger.i("show(activity)")
        val adFormat = CloudXAdFormat.INTERSTITIAL
        if (isDestroyed.guardDestroyed(logger, "show")) return

        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    error
                )
            }
            return
        }
        interstitialManager?.let { manager ->
            manager.show(activity, placement, customData)
            return
        }

        if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    error
                )
            }
        } else {
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    CloudXErrorCode.AD_NOT_READY.toCloudXError()
                )
            }
        }
    }
}
