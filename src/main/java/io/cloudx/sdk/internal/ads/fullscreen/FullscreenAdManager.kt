package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A null job counts as not running, so callers need no separate null check.
 */
internal fun isRunning(job: Job?): Boolean = job != null && job.isActive

/**
 * Load, show and event plumbing shared by interstitial and rewarded ads. [mapEvent] turns a
 * wrapper event into a fullscreen event, or null when nothing is to be published.
 */
internal class FullscreenAdManager<Event>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<FullscreenAdAdapterWrapper<Event>>,
    private val mapEvent: Event.(CloudXAd) -> FullscreenAdEvent?,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXDestroyable {

    private val logger = CXLogger.forAdUnit(tag, adUnitId)
    private val scope = ThreadUtils.createMainScope(tag)

    private var listener: CloudXFullscreenAdListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null

    private var loadJob: Job? = null
    private var eventObserverJob: Job? = null
    private var currentAd: FullscreenAdAdapterWrapper<Event>? = null

    // Uptime at which show() was called for the current ad; 0 when no show is being measured.
    private var showStartTimeMs = 0L
    private var isDestroyed = false

    fun setListener(listener: CloudXFullscreenAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(revenueListener: CloudXAdRevenueListener?) {
        this.revenueListener = revenueListener
    }

    /**
     * Bid request extras reach the auction through the provider the factory was given (the public
     * ad object keeps them), so the manager has nothing to store.
     */
    fun setExtraParameter(key: String, value: Any?) {
        logger.w("Ignoring extra parameter '$key': set it on the ad object")
    }

    fun isAdReady(): Boolean = currentAd?.isAdReady() == true

    fun load() {
        if (isDestroyed) return
        // One load at a time: a load requested while another runs is dropped, and the running one
        // reports to the listener.
        if (isRunning(loadJob)) {
            logger.w("Load already in progress")
            return
        }
        // A ready ad is reported again instead of being thrown away for a new auction.
        currentAd?.takeIf { it.isAdReady() }?.let { ad ->
            scope.launch { listener?.onAdLoaded(ad.toDto()) }
            return
        }
        destroyCurrentAd()

        val loadStartTimeMs = timeProvider.uptimeMillis()
        loadJob = scope.launch {
            val result = try {
                adLoader.load(loadStartTimeMs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during load", e)
                CXResult.Failure(e.toCloudXError())
            }
            val duration = timeProvider.uptimeMillis() - loadStartTimeMs
            val snapshot = adLoader.lastAuctionSnapshot
            when (result) {
                is CXResult.Success -> {
                    val ad = result.value
                    TelemetryMetricsCollector.instance.track(
                        TelemetryMetric.MethodLoad(duration, snapshot.context, snapshot.auctionPayload)
                    )
                    currentAd = ad
                    observeEvents(ad)
                    listener?.onAdLoaded(ad.toDto())
                }

                is CXResult.Failure -> {
                    TelemetryMetricsCollector.instance.track(
                        TelemetryMetric.MethodLoad(
                            duration, snapshot.context, snapshot.auctionPayload, result.error.toTelemetryError()
                        )
                    )
                    listener?.onAdLoadFailed(adUnitId, result.error)
                }
            }
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        if (isDestroyed) return
        val ad = currentAd
        if (ad == null || !ad.isAdReady()) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("Ad is not ready to be shown")
            logger.w(error.formattedMessage)
            trackShow(error)
            listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(adFormat, adUnitId, placement), error)
            return
        }
        showStartTimeMs = timeProvider.uptimeMillis()
        ad.show(activity, placement, customData)
    }

    private fun observeEvents(ad: FullscreenAdAdapterWrapper<Event>) {
        eventObserverJob?.cancel()
        eventObserverJob = scope.launch {
            launch {
                ad.event.collect { event ->
                    val dto = ad.toDto()
                    when (event.mapEvent(dto)) {
                        FullscreenAdEvent.Show -> {
                            trackShow()
                            listener?.onAdDisplayed(dto)
                        }

                        FullscreenAdEvent.Click -> listener?.onAdClicked(dto)
                        FullscreenAdEvent.Impression -> revenueListener?.onAdRevenuePaid(dto)
                        FullscreenAdEvent.Hide -> {
                            listener?.onAdHidden(dto)
                            // A shown ad cannot be shown again; the next show needs a new load.
                            destroyCurrentAd()
                        }

                        null -> Unit
                    }
                }
            }
            launch {
                // An error after load drops the ad; during a show it is reported as a display
                // failure.
                val error = ad.lastErrorEvent.first { it != null } ?: return@launch
                logger.w("Post-load ad error: ${error.formattedMessage}")
                if (showStartTimeMs > 0L) {
                    trackShow(error)
                    listener?.onAdDisplayFailed(ad.toDto(), error)
                }
                destroyCurrentAd()
            }
        }
    }

    private fun trackShow(error: CloudXError? = null) {
        val start = showStartTimeMs
        showStartTimeMs = 0L
        val snapshot = adLoader.lastAuctionSnapshot
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.MethodShow(
                if (start > 0L) timeProvider.uptimeMillis() - start else 0L,
                snapshot.context,
                snapshot.auctionPayload,
                error?.toTelemetryError(),
            )
        )
    }

    private fun destroyCurrentAd() {
        // The auctions behind a dropped ad are over, so their once-per-auction telemetry guard goes.
        adLoader.clearAuctionDedup()
        eventObserverJob?.cancel()
        eventObserverJob = null
        currentAd?.destroy()
        currentAd = null
        showStartTimeMs = 0L
    }

    override fun destroy() {
        isDestroyed = true
        scope.cancel()
        listener = null
        revenueListener = null
        destroyCurrentAd()
    }
}
