/*
 * Runs a banner ad unit: a coroutine loop on a scope from ThreadUtils.createMainScope loads a
 * banner through the AdLoader, reports the outcome to the listener, then waits on
 * BannerSuspendableTimer before loading again. Each loaded banner replaces the previous one, and
 * its event flow is watched for impressions, clicks, expand and collapse. A post-load error from
 * the banner restarts the loop. The loop starts in the constructor, and load() only restarts it
 * while auto-refresh is off. Load timing is reported once per load() call, while each loop pass
 * reports its own refresh duration.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlin.time.measureTimedValue

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

internal class BannerManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<BannerAdapterWrapper>,
    bannerVisibility: StateFlow<Boolean>,
    private val refreshSeconds: Int,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXDestroyable {

    internal val logger = CXLogger.forAdUnit("BannerManager", adUnitId)

    /**
     * Shared by the refresh loop and the banner event observers, so cancelling it in destroy()
     * stops both.
     */
    private val scope = ThreadUtils.createMainScope("BannerManager")

    private var refreshJob: Job? = null

    private val bannerRefreshTimer = BannerSuspendableTimer(bannerVisibility)

    private var eventObserverJob: Job? = null

    /**
     * Set only in observeBannerEvents and cleared in destroyCurrentBanner, so it always refers to
     * the banner whose events are being watched.
     */
    private var currentBanner: BannerAdapterWrapper? = null

    // Uptime at which a requested load started; 0 when no load is being measured.
    private val loadStartTimeMs = AtomicLong(0L)

    var listener: CloudXAdViewListener? = null

    var revenueListener: CloudXAdRevenueListener? = null

    private fun destroyCurrentBanner() {
        eventObserverJob?.cancel()
        eventObserverJob = null

        currentBanner?.let {
            logger.d("Destroying current banner")
            it.destroy()
        }
        currentBanner = null
    }

    /**
     * Cancels the running loop and starts a fresh one, so the next load begins at once instead of
     * after the timer.
     */
    fun load() {
        if (bannerRefreshTimer.isAutoRefreshEnabled) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
            return
        }

        // compareAndSet keeps the earliest start if load() is called twice before a result
        // arrives, so the reported time spans from the first request.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
        startRefreshLoop()
    }

    fun startAutoRefresh() {
        logger.i("Starting auto-refresh")
        bannerRefreshTimer.resume()
    }

    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        bannerRefreshTimer.pause()
    }

    private suspend fun loadBanner() {
        logger.d("Loading banner")
        val auctionId = adLoader.lastAuctionSnapshot.context?.auctionId
        try {
            when (val result = adLoader.load(loadStartTimeMs.get())) {
                is CXResult.Success -> {
                    val newBanner = result.value
                    // Sets the timer's visibility-check bypass to false after a success and to
                    // true after any failure.
                    bannerRefreshTimer.setBypassVisibilityCheck(false)
                    // Clear auction dedup once a banner from this auction has loaded
                    auctionId?.let { adLoader.clearAuctionDedup(it) }
                    // The old banner must be destroyed before observeBannerEvents runs.
                    // destroyCurrentBanner cancels the observer job and nulls currentBanner, so
                    // calling it afterwards would drop the new banner.
                    destroyCurrentBanner()
                    recordMethodLoad()
                    listener?.onAdLoaded(newBanner.toDto())
                    observeBannerEvents(newBanner)
                }

                is CXResult.Failure -> {
                    val error = result.error
                    bannerRefreshTimer.setBypassVisibilityCheck(true)
                    recordMethodLoad(error)
                    listener?.onAdLoadFailed(adUnitId, error)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the loop's coroutine is not reported to the listener as
            // a failed load.
            throw e
        } catch (e: Exception) {
            logger.e("Unexpected error during banner load", e)
            bannerRefreshTimer.setBypassVisibilityCheck(true)
            val error = e.toCloudXError()
            recordMethodLoad(error)
            listener?.onAdLoadFailed(adUnitId, error)
        }
    }

    /**
     * getAndSet(0) makes only the first result after load() emit MethodLoad. For example, load()
     * at uptime 1000 and a result at 1350 reports 350 ms. Later automatic refreshes find 0 and
     * record nothing.
     */
    private fun recordMethodLoad(error: CloudXError? = null) {
        val startTime = loadStartTimeMs.getAndSet(0L)
        if (startTime > 0L) {
            val snapshot = adLoader.lastAuctionSnapshot
            metricsTelemetryTracker.track(
                TelemetryMetric.MethodLoad(
                    timeProvider.uptimeMillis() - startTime,
                    snapshot.context,
                    snapshot.auctionPayload,
                    error?.toTelemetryError(),
                )
            )
        }
    }

    /**
     * Each event type is collected in its own child coroutine, so cancelling eventObserverJob
     * stops all of them together.
     */
    private fun observeBannerEvents(banner: BannerAdapterWrapper) {
        logger.d("Observing new banner")
        currentBanner = banner
        eventObserverJob?.cancel()
        eventObserverJob = scope.launch {
            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Impression }
                    .collect {
                        logger.i("Banner impression")
                        revenueListener?.onAdRevenuePaid(banner.toDto())
                    }
            }
            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Click }
                    .collect {
                        logger.i("Banner clicked by user")
                        listener?.onAdClicked(banner.toDto())
                    }
            }
            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Expanded }
                    .collect {
                        logger.i("Banner expanded")
                        listener?.onAdExpanded(banner.toDto())
                    }
            }
            launch {
                banner.event
                    .filter { it == BannerAdapterWrapperEvent.Collapsed }
                    .collect {
                        logger.i("Banner collapsed")
                        listener?.onAdCollapsed(banner.toDto())
                    }
            }
            launch {
                // Any error reported after load drops the banner and restarts the refresh cycle.
                val error = banner.lastErrorEvent.first { it != null }
                logger.w("Post-load banner error detected: $error - restarting refresh cycle")
                // destroyCurrentBanner cancels this coroutine's own parent job. startRefreshLoop
                // still runs afterwards because cancellation only takes effect at a suspension
                // point.
                adLoader.clearAuctionDedup()
                destroyCurrentBanner()
                startRefreshLoop()
            }
        }
    }

    /**
     * Cancelling the previous job first keeps at most one loop per manager.
     */
    private fun startRefreshLoop() {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            while (true) {
                ensureActive()
                // The measured duration covers the whole loadBanner call, failures included, and
                // is tracked as BannerRefresh on every pass.
                val loadDuration = measureTimedValue { loadBanner() }.duration
                metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(loadDuration.inWholeMilliseconds))

                logger.d("Banner refresh scheduled in ${refreshSeconds}s")
                bannerRefreshTimer.awaitTimeout(refreshDelayMillis)
            }
        }
    }

    /**
     * Declared above the init block, so it is already set when the constructor starts the loop.
     * For example, refreshSeconds = 30 gives 30000.
     */
    private val refreshDelayMillis = TimeUnit.SECONDS.toMillis(refreshSeconds.toLong())

    /**
     * The scope is cancelled first, so no loop or observer coroutine calls the listeners while
     * they are being cleared.
     */
    override fun destroy() {
        scope.cancel()
        listener = null
        revenueListener = null
        adLoader.clearAuctionDedup()
        destroyCurrentBanner()
        bannerRefreshTimer.destroy()
    }

    /**
     * Starts loading at construction with loadStartTimeMs still 0, so this first load records no
     * MethodLoad metric.
     */
    init {
        startRefreshLoop()
    }
}
