/*
 * Backs a banner or MREC view by routing work to a BannerManager that it creates at most once. The
 * first load() starts a job that waits for initialization to leave the Initializing state,
 * validates the ad unit and builds that manager. Listeners and a stop of auto refresh set before
 * the manager exists are kept in fields and copied into it when it is created; after that, the
 * setters and the auto refresh methods forward directly. Placement, custom data and extras go to
 * the manager as providers rather than values, so it sees their latest values whenever it reads
 * them. Visibility changes feed the refresh timer's flow, and destroy() cancels the scope and
 * tears everything down.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.config.validateBannerAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The banner or MREC view that CloudX.createBanner / createMREC return. The first load() waits
 * for SDK initialization and creates the BannerManager, which loads right away and then refreshes
 * on its timer; later load() calls are manual loads, honoured only while auto refresh is stopped.
 */
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.Banner,
) : CloudXAdView(context), CXAdViewContainer {

    override var listener: CloudXAdViewListener? = null
        set(value) {
            field = value
            // This forwards only once the manager exists; before that, the value waits in the
            // field until the start job copies it in.
            bannerManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            bannerManager?.revenueListener = value
        }

    private val logger = CXLogger.forAdUnit("CXAdView", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAdView")

    private val pubBidRequestExtras = PubBidRequestExtras()
    private var placement: String? = null
    private var customData: String? = null

    // Drives the refresh timer: the countdown runs only while this view is shown on screen, so it
    // also stops while the app is in the background.
    private val bannerVisibility = MutableStateFlow(false)

    /**
     * Remembers a stopAutoRefresh() made before the manager exists, so the start job can apply it.
     */
    private var isAutoRefreshEnabled = true
    private var bannerManager: BannerManager? = null
    /**
     * This is the pending startup coroutine; while it is active, further load() calls are dropped,
     * so only one manager is created.
     */
    private var startJob: Job? = null

    @Volatile
    private var isDestroyed = false

    override fun load() {
        logger.i("load()")
        if (isDestroyed.guardDestroyed(logger, "load")) return
        // Once a manager exists, every load goes straight to it and the startup path below is
        // skipped.
        bannerManager?.let { manager ->
            manager.load()
            return
        }
        // A second load() while startup is still waiting is ignored, not queued.
        if (startJob?.isActive == true) return

        // Only Uninitialized fails at once; Initializing is waited out inside the job below.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            reportNotInitialized()
            return
        }
        startJob = scope.launch {
            // This suspends until initialization settles; any final state other than Initialized
            // is reported as NOT_INITIALIZED.
            val state = CXSdk.instance.initState.first { it !is InitializationState.Initializing }
            if (state !is InitializationState.Initialized) {
                reportNotInitialized()
                return@launch
            }
            val sdkContext = state.sdkContext
            when (val result = sdkContext.config.validateBannerAdUnit(adUnitId, adType)) {
                is CXResult.Success -> {
                    val manager = sdkContext.bannerManagerFactory.createBannerManager(
                        context = context,
                        adUnit = result.value,
                        adViewContainer = this@CXAdView,
                        bannerVisibility = bannerVisibility,
                        placementProvider = { placement },
                        customDataProvider = { customData },
                        pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                    )
                    // Listeners and a stop requested before the manager existed are applied here;
                    // the manager's first load has not run yet.
                    manager.listener = listener
                    manager.revenueListener = revenueListener
                    if (!isAutoRefreshEnabled) manager.stopAutoRefresh()
                    // Assigned last, so load() calls keep being dropped by the startJob check
                    // until the manager is fully configured.
                    bannerManager = manager
                }

                is CXResult.Failure -> {
                    logger.e(result.error.formattedMessage)
                    // No manager is stored, so a later load() runs the whole startup again and
                    // validates the ad unit afresh.
                    listener?.onAdLoadFailed(adUnitId, result.error)
                }
            }
        }
    }

    private fun reportNotInitialized() {
        val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(error.formattedMessage)
        // Delivered on the main scope, so the failure callback never runs inside the load() call
        // itself.
        scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
    }

    override fun startAutoRefresh() {
        isAutoRefreshEnabled = true
        bannerManager?.startAutoRefresh()
    }

    override fun stopAutoRefresh() {
        isAutoRefreshEnabled = false
        bannerManager?.stopAutoRefresh()
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras.set(key, value)
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Aggregated visibility also accounts for window and parent visibility, so the refresh
        // countdown pauses whenever the view cannot be seen.
        bannerVisibility.value = isVisible
    }

    override fun onAdd(view: View) {
        // Converts the ad type's dp size to pixels; for example, 320 x 50 at density 2.0 becomes
        // 640 x 100 px, centered in the frame.
        val density = resources.displayMetrics.density
        val size = adType.size
        addView(view, FrameLayout.LayoutParams((size.w * density).toInt(), (size.h * density).toInt(), Gravity.CENTER))
    }

    override fun onRemove(view: View) {
        removeView(view)
    }

    override fun destroy() {
        logger.i("destroy()")
        if (isDestroyed.guardDestroyed(logger, "destroy")) return
        isDestroyed = true
        // Cancelling the scope also cancels a start job that is still pending, so no manager is
        // created after destroy.
        scope.cancel()
        bannerManager?.destroy()
        bannerManager = null
        listener = null
        revenueListener = null
        removeAllViews()
    }
}
