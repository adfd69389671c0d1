/*
 * Wraps an ad unit's manager for the public fullscreen API. A coroutine on a main-thread scope
 * waits for the SDK to be initialized, then asks the subclass's createManager for either a manager
 * or an ad unit error. Until then, load waits behind that coroutine while show fails at once.
 * Afterwards load, show and isAdReady go straight to the manager, or fail with the stored error.
 * Listeners and extras live here, so ones set before the manager exists still reach it.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The fullscreen ad that CloudX.createInterstitial and CloudX.createRewarded return: it waits for
 * initialization, then hands every call to the ad unit's manager, which [createManager] builds.
 */
internal abstract class CXFullscreenAd<L : CloudXFullscreenAdListener, M : CloudXFullscreenAd<L>>(
    protected val adUnitId: String,
    tag: String,
    private val managerName: String,
    private val adFormat: CloudXAdFormat,
) : CloudXFullscreenAd<L> {

    /**
     * Forwarded to the manager once it exists; before that, initJob copies the value over when it
     * creates the manager.
     */
    override var listener: L? = null
        set(value) {
            field = value
            manager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            manager?.revenueListener = value
        }

    private val logger: CloudXLogger = CXLogger.forAdUnit(tag, adUnitId)
    private val scope = ThreadUtils.createMainScope(tag)

    /**
     * Volatile because the load coroutine reads it after waiting on initJob, possibly on another
     * thread's write from destroy.
     */
    @Volatile
    private var isDestroyed = false
    private val pubBidRequestExtras: PubBidRequestExtras = PubBidRequestExtras()
    private var manager: M? = null
    /**
     * Set when createManager fails; from then on every load and show fails with this error and
     * creation is not retried.
     */
    private var adUnitError: CloudXError? = null

    // Waits for SDK initialization, then validates the ad unit and creates its manager.
    private val initJob = scope.launch {
        // first suspends until an Initialized state is emitted; the cast is needed because first
        // returns the flow's general state type.
        val initialized = CXSdk.instance.initState
            .first { it is InitializationState.Initialized } as InitializationState.Initialized
        val sdkContext = initialized.sdkContext

        // A reference to snapshot is passed rather than a copy, so extras set after creation are
        // seen each time the manager calls it.
        when (val result = createManager(sdkContext, pubBidRequestExtras::snapshot)) {
            is CXResult.Success -> {
                val created = result.value
                created.listener = listener
                created.revenueListener = revenueListener
                manager = created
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
        // Cleared through the setters, so the manager loses its listeners before it is destroyed.
        listener = null
        revenueListener = null
        manager?.destroy()
        manager = null
    }

    /**
     * False until initJob has created a manager.
     */
    override fun isAdReady(): Boolean = manager?.isAdReady() == true

    override fun load() {
        logger.i("load()")
        if (isDestroyed.guardDestroyed(logger, "load")) return

        // Callbacks are launched on the main scope, so the listener hears of the failure after
        // load returns, not inside the call.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        manager?.let { manager ->
            manager.load()
            return
        }

        // Only Uninitialized fails here; any other state falls through and waits on initJob below.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        scope.launch {
            initJob.join()
            // destroy may run while this coroutine waits; a destroyed ad reports nothing.
            if (isDestroyed) return@launch
            val error = adUnitError
            if (error != null) {
                listener?.onAdLoadFailed(adUnitId, error)
                return@launch
            }
            // Read again after the join, since initJob is what sets it.
            val manager = this@CXFullscreenAd.manager
            if (manager != null) {
                manager.load()
            } else {
                // Reached only if initJob finished without setting either a manager or an error.
                val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                    "$managerName unavailable after initialization"
                )
                logger.e(error.formattedMessage)
                listener?.onAdLoadFailed(adUnitId, error)
            }
        }
    }

    override fun setExtraParameter(key: String, value: Any?) {
        // Stored here even before a manager exists; the manager reads them through the snapshot
        // provider.
        pubBidRequestExtras.set(key, value)
    }

    override fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        logger.i("show(activity)")
        if (isDestroyed.guardDestroyed(logger, "show")) return

        // With no loaded ad to pass, failures name an UnloadedErrorCloudXAd built from format, ad
        // unit id and placement.
        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    error
                )
            }
            return
        }
        manager?.let { manager ->
            manager.show(activity, placement, customData)
            return
        }

        // Unlike load, show never waits for initialization. Any state other than Initialized is
        // reported as NOT_INITIALIZED; Initialized without a manager yet means nothing is loaded.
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

    /** Validates the ad unit for this format and creates its manager with the ad's extra parameters. */
    protected abstract fun createManager(
        sdkContext: CXSdkContext,
        pubBidRequestExtras: () -> Map<String, Any>,
    ): CXResult<M>
}
