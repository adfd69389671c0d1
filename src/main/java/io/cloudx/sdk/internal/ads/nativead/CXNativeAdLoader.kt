package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.config.validateNativeAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

internal class CXNativeAdLoader(
    private val adUnitId: String
) : CloudXNativeAdLoader {

    private val logger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")

    private val pubBidRequestExtras = PubBidRequestExtras()
    private val adapterLocalExtras = ConcurrentHashMap<String, Any>()

    @Volatile
    private var isDestroyed: Boolean = false

    private var nativeManager: NativeManager? = null

    /** Deferred error — set if initialization or ad unit validation fails; stored, not thrown, so developer sees it via onNativeAdLoadFailed. */
    private var adUnitError: CloudXError? = null

    /** Init job — loads issued during initialization wait on it; cancelled on destroy. */
    private val initJob: Job = scope.launch {
        // Skips Uninitialized first, so a loader created before SDK init starts still waits for
        // it, then takes the first settled state (Initialized or a failure).
        val state = CXSdk.instance.initState
            .dropWhile { it is InitializationState.Uninitialized }
            .first { it !is InitializationState.Initializing }

        if (state !is InitializationState.Initialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError(
                "SDK initialization failed — native ad loader cannot function"
            )
            adUnitError = error
            logger.e(error.formattedMessage)
            return@launch
        }

        val sdkContext = state.sdkContext
        when (val nativeAdUnit = sdkContext.config.validateNativeAdUnit(adUnitId)) {
            is CXResult.Success -> {
                // Placement, custom data and both extras are passed as getters, so values set
                // after construction are read at each request rather than frozen here.
                nativeManager = sdkContext.nativeManagerFactory.createNativeManager(
                    adUnit = nativeAdUnit.value,
                    placementProvider = { placement },
                    customDataProvider = { customData },
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                    adapterLocalExtrasProvider = { buildAdapterLocalExtras() }
                ).also { mgr ->
                    mgr.nativeAdListener = nativeAdListener
                    // Listeners assigned before the manager existed were only stored in fields;
                    // pushing the current values here applies them. Later assignments are
                    // forwarded by the setters.
                    mgr.revenueListener = revenueListener
                }
            }

            is CXResult.Failure -> {
                val error = nativeAdUnit.error
                adUnitError = error
                logger.e(error.formattedMessage)
            }
        }
    }

    @Volatile
    override var isVideoFullScreenDisabled: Boolean = false

    @Volatile
    override var isVideoMediaControlsHidden: Boolean = false

    @Volatile
    override var isStartVideoUnmuted: Boolean = false

    override var nativeAdListener: CloudXNativeAdListener? = null
        set(value) {
            field = value
            // While the manager is null, only the field is updated. The init job applies it when
            // the manager is created.
            nativeManager?.nativeAdListener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            nativeManager?.revenueListener = value
        }

    private var placement: String? = null
    private var customData: String? = null

    companion object {
        /** Key reserved for [isVideoFullScreenDisabled]. Value must be [Boolean]. */
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"

        /** Key reserved for [isStartVideoUnmuted]. Value must be [Boolean]. */
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"

        /** Key reserved for [isVideoMediaControlsHidden]. Value must be [Boolean]. */
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
    }

    /**
     * Merges user-set adapter local extras with the loader's own properties. When
     * [isVideoFullScreenDisabled], [isVideoMediaControlsHidden], or [isStartVideoUnmuted]
     * is enabled, it overrides the user-set value for its reserved key.
     */
    internal fun buildAdapterLocalExtras(): Map<String, Any> {
        // Copies the map, so adapters get a snapshot that later setLocalExtraParameter calls don't
        // change. Reserved keys are only forced to true: if the user sets KEY_START_VIDEO_UNMUTED
        // = false and isStartVideoUnmuted is true, the result holds true; if the property is
        // false, the user's value stays.
        val result = HashMap<String, Any>(adapterLocalExtras)
        if (isVideoFullScreenDisabled) result[KEY_VIDEO_FULLSCREEN_DISABLED] = true
        if (isStartVideoUnmuted) result[KEY_START_VIDEO_UNMUTED] = true
        if (isVideoMediaControlsHidden) result[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] = true
        return result
    }

    override fun destroy() {
        logger.i("destroy()")
        // A repeated destroy() returns here, so teardown runs at most once.
        if (isDestroyed.guardDestroyed(logger, "destroy")) return
        isDestroyed = true
        nativeAdListener = null
        revenueListener = null
        nativeManager?.destroy()
        nativeManager = null
        // Cancelling the init job stops a pending init from creating a manager after destroy.
        // Cancelling the scope also drops queued failure callbacks and deferred loads.
        initJob.cancel()
        scope.cancel()
    }

    override fun destroy(ad: CloudXAd) {
        logger.i("destroy(ad)")
        if (isDestroyed.guardDestroyed(logger, "destroy(ad)")) return
        // The NativeManager only exists once initialization has completed; without it there is nothing to destroy.
        val manager = nativeManager
        if (manager != null) {
            manager.destroyAd(ad)
        } else {
            logger.w("destroy(ad) called but NativeManager not yet available — nothing to clean up")
        }
    }

    override fun loadAd() {
        logger.i("loadAd()")
        if (isDestroyed.guardDestroyed(logger, "loadAd")) return
        loadInternal(null)
    }

    override fun loadAd(adView: CloudXNativeAdView) {
        logger.i("loadAd(adView)")
        if (isDestroyed.guardDestroyed(logger, "loadAd")) return
        loadInternal(adView)
    }

    /**
     * Shared load path for the [loadAd] and [loadAd] overloads.
     *
     * Cases, checked in order:
     * 1. **Deferred error** — initialization or ad unit validation failed. The stored error is
     *    reported asynchronously on the main scope.
     * 2. **Normal load** — manager exists (post-init). Call load(adView) synchronously.
     * 3. **Not initialized** — SDK not started. A NOT_INITIALIZED error is reported asynchronously.
     * 4. **Initializing** — wait for the init job, then load or report the resulting error.
     */
    private fun loadInternal(adView: CloudXNativeAdView?) {
        // Case 1: deferred error from initialization (config/init failure).
        val error = adUnitError
        if (error != null) {
            // Reported through the scope, so the listener is never called re-entrantly from inside
            // loadAd.
            scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) }
            return
        }
        // Case 2: manager ready — load immediately.
        val manager = nativeManager
        if (manager != null) {
            manager.load(adView)
            return
        }
        // SDK not initialized — no manager possible.
        val state = CXSdk.instance.initState.value
        // Only Uninitialized at call time fails at once. The init job still waits past it, so
        // loads made after SDK init starts can succeed.
        if (state is InitializationState.Uninitialized) {
            val notInitError = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(notInitError.formattedMessage)
            scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, notInitError) }
            return
        }
        // State is Initializing or Initialized-but-manager-still-null. Defer to scope and wait
        // for the manager before loading.
        scope.launch {
            // join() also returns if the job was cancelled, so destroy and a missing manager are
            // checked afterwards.
            initJob.join()
            // destroy() may have run while this coroutine waited for the init job.
            if (isDestroyed) return@launch
            adUnitError?.let { e ->
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, e)
                return@launch
            }
            val mgr = nativeManager
            if (mgr != null) {
                mgr.load(adView)
            } else {
                // Reached only when the init job ended without setting either the manager or an
                // error.
                val fallbackError = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                    "NativeManager unavailable after initialization"
                )
                logger.e(fallbackError.formattedMessage)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, fallbackError)
            }
        }
    }


    override fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        logger.i("render()")
        if (isDestroyed.guardDestroyed(logger, "render")) return

        val manager = nativeManager
        if (manager != null) {
            manager.render(adView, ad)
        } else {
            val error =
                CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called before ad loaded or SDK initialized")
            logger.e(error.formattedMessage)
            // Unlike the load path, this failure is reported synchronously, through the
            // load-failed callback.
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
        }
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        // Empty and whitespace-only keys are both rejected.
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        // ConcurrentHashMap cannot hold null values, so null removes the key instead.
        if (value == null) adapterLocalExtras.remove(key) else adapterLocalExtras[key] = value
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }
}
