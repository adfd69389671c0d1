/*
 * Loads one native ad at a time through the ad loader, can render it into a developer-supplied
 * view, and reports each outcome to the native listener. A successful load makes the returned
 * wrapper current and starts three coroutines tied to it: an event collector, a one-hour expiry
 * timer, and an app-lifecycle collector that pauses the timer on ON_STOP and resumes it with the
 * remaining time on ON_START. These coroutines compare the wrapper they captured with
 * currentWrapper by identity, so work left over from a replaced wrapper is skipped. destroyCurrent
 * cancels those jobs before destroying the wrapper and is called before each new wrapper is
 * installed. The load start time lives in an atomic stamp that is set when a load begins and
 * cleared when telemetry records the load.
 */
package io.cloudx.sdk.internal.ads.nativead

import androidx.lifecycle.Lifecycle
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.toDto
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Native ad lifecycle manager.
 * Delegates loading to [AdLoader].
 */
internal class NativeManager(
    internal val adUnitId: String,
    internal val adLoader: AdLoader<NativeAdapterWrapper>,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
) : CloudXDestroyable {

    /**
     * Read only by finalize, to warn when the manager is collected without destroy().
     */
    private var isDestroyed: Boolean = false

    internal val logger = CXLogger.forAdUnit("NativeManager", adUnitId)
    /**
     * Every coroutine below runs in this scope, so destroy() stops all of them with one
     * scope.cancel().
     */
    private val scope = ThreadUtils.createMainScope("NativeManager")

    // State
    internal var currentWrapper: NativeAdapterWrapper? = null
    /**
     * Null while the timer is paused or torn down; ON_START relaunches the timer only when this is
     * null.
     */
    internal var expirationJob: Job? = null
    /**
     * Absolute deadline on the elapsedRealtime clock, so time spent stopped still counts; 0 means
     * no expiry is pending.
     */
    internal var expirationDeadlineElapsed: Long = 0L

    // Concurrency: track active load job
    private var loadJob: Job? = null

    // Child job tracking
    private var eventObserverJob: Job? = null
    /**
     * Listens to app lifecycle events for the current wrapper so the expiry timer can be paused
     * and resumed.
     */
    private var foregroundObserverJob: Job? = null

    /**
     * Zero means no load is being timed; any other value is an uptime stamp that recordMethodLoad
     * reads and then resets to zero.
     */
    private val loadStartTimeMs = AtomicLong(0L)

    /**
     * Receives load, click, close, expiry and failure callbacks; destroy() sets it to null.
     */
    var nativeAdListener: CloudXNativeAdListener? = null

    /**
     * Called with the ad's data on each impression event.
     */
    var revenueListener: CloudXAdRevenueListener? = null

    // =========================================================================================
    // Public API
    // =========================================================================================

    /**
     * Loads a native ad.
     * @param view the developer-owned CloudXNativeAdView to render the ad into on success, or null.
     */
    fun load(view: CloudXNativeAdView?) {
        // compareAndSet keeps the first stamp, so a rejected second call made while a load runs
        // does not restart the measured time.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())

        // Concurrency check
        loadJob?.let { activeJob ->
            if (activeJob.isActive) {
                // The running load is left alone, and the caller learns through the failure
                // callback that its second request was refused.
                val error = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                    "Native ad is already loading for ad unit $adUnitId"
                )
                // The new load job replaces the reference only when no earlier job is still
                // active.
                logger.w(error.formattedMessage)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                return
            }
        }

        logger.i("Loading native ad")

        // Cache auction context before the load, so we can clear failed attempts after success.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        // Kept so the next load() call can tell whether this job is still running.
        loadJob = scope.launch {
            try {
                // Passes the stamp from the earliest load() call, not from this launch.
                val result = adLoader.load(loadStartTimeMs.get())

                when (result) {

                    is CXResult.Success -> {
                        // The old wrapper's observers and timer are cancelled by destroyCurrent
                        // before the new wrapper becomes current, so old coroutines cannot act on
                        // it.
                        val wrapper = result.value

                        // Clear accumulated dedup guard for failed auctions.
                        previousAuctionId?.let(adLoader::clearAuctionDedup)

                        // Destroy any previous native ad
                        destroyCurrent()
                        // Must be set before the observers start, because each of them compares
                        // its wrapper against currentWrapper.
                        currentWrapper = wrapper

                        // Observers and timer start before rendering, so they stay in place even
                        // when rendering then fails and leaves this wrapper current.
                        observeEvents(wrapper)
                        startExpirationTimer(wrapper)
                        observeForegroundState(wrapper)

                        // With a null view the loaded callback gets a null view, and the caller is
                        // expected to call render() later.
                        if (view != null) {
                            // On failure onNativeAdLoaded is skipped and the stamp is cleared, so
                            // no load metric is recorded for this attempt.
                            if (!renderIntoView(wrapper, view)) {
                                // renderIntoView already fired onNativeAdLoadFailed.
                                loadStartTimeMs.set(0L)
                                return@launch
                            }
                        }

                        // Records the load metric only after rendering, so its duration includes
                        // the time spent binding views.
                        recordMethodLoad()

                        val ad = wrapper.toDto()
                        nativeAdListener?.onNativeAdLoaded(view, ad)
                    }

                    is CXResult.Failure -> {
                        val error = result.error
                        logger.e("Native ad load failed: ${error.formattedMessage}", error.cause)
                        recordMethodLoad(error)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope or the job is not reported as a load
                // failure.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during native ad load", e)
                val error = e.toCloudXError()
                recordMethodLoad(error)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
        }
    }

    /**
     * Render a previously-loaded native ad into the provided [adView].
     */
    fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        // Reads the field once, so the checks below and the rendering all use the same wrapper.
        val wrapper = currentWrapper
        if (wrapper == null) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called but no ad is loaded")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }

        val currentAd = wrapper.toDto()
        // The caller's ad counts as current only when ad unit, network name and revenue all match.
        // For example, an ad kept from an earlier load with a different revenue is rejected here.
        if (ad.adUnitId != currentAd.adUnitId || ad.networkName != currentAd.networkName || ad.revenue != currentAd.revenue) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                "render() called with a stale or mismatched ad object"
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }

        val loadedNativeAd = wrapper.loadedNativeAd
        // An expired ad gets the expired callback instead of a failure, and the wrapper stays
        // current.
        if (loadedNativeAd != null && loadedNativeAd.isExpired) {
            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Native ad is expired and cannot be rendered")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdExpired(currentAd)
            return
        }

        // The boolean result is ignored because renderIntoView already calls the failure listener
        // when it returns false.
        renderIntoView(wrapper, adView)
    }

    // =========================================================================================
    // Post-load event observer
    // =========================================================================================

    private fun observeEvents(wrapper: NativeAdapterWrapper) {
        // Only one collector may run; the previous one is cancelled before another is launched.
        eventObserverJob?.cancel()
        eventObserverJob = scope.launch {
            // Observe terminal/informational events (impression, click, close, expired, error)
            launch {
                // Each callback builds a fresh CloudXAd from the wrapper with toDto.
                wrapper.event.collect { event ->
                    when (event) {
                        is NativeAdapterWrapperEvent.Impression -> {
                            logger.i("Native ad impression")
                            revenueListener?.onAdRevenuePaid(wrapper.toDto())
                        }
                        is NativeAdapterWrapperEvent.Click -> {
                            logger.i("Native ad clicked")
                            nativeAdListener?.onNativeAdClicked(wrapper.toDto())
                        }
                        is NativeAdapterWrapperEvent.Closed -> {
                            logger.i("Native ad closed via AdChoices opt-out")
                            nativeAdListener?.onNativeAdClosed(wrapper.toDto())
                        }
                        is NativeAdapterWrapperEvent.Expired -> {
                            logger.i("Native ad expired")
                            nativeAdListener?.onNativeAdExpired(wrapper.toDto())
                        }
                        is NativeAdapterWrapperEvent.Error -> {
                            // Error events are only logged here; teardown happens in the second
                            // child below.
                            logger.w("Native ad error: ${event.error.formattedMessage}")
                        }
                        is NativeAdapterWrapperEvent.NativeAdLoaded -> Unit
                    }
                }
            }

            // Observe error events (destroy native on async error after successful load)
            launch {
                // Suspends until the first non-null error. The identity check then stops a late
                // error from an old wrapper from destroying a newer one.
                val errorEvent = wrapper.lastErrorEvent.firstOrNull { it != null }
                if (errorEvent != null && currentWrapper === wrapper) {
                    logger.e("Post-load adapter error: ${errorEvent.formattedMessage} — destroying native ad")
                    nativeAdListener?.onNativeAdLoadFailed(adUnitId, errorEvent)
                    // Clears the auction dedup guard so that a later load is not blocked by it.
                    adLoader.clearAuctionDedup()
                    destroyCurrent()
                }
            }
        }
    }

    // =========================================================================================
    // Foreground state observer
    // =========================================================================================

    private fun observeForegroundState(wrapper: NativeAdapterWrapper) {
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            // Events that reach a wrapper which is no longer current are ignored.
            appLifecycleEvents.collect { event ->
                if (currentWrapper !== wrapper) return@collect

                when (event) {
                    Lifecycle.Event.ON_STOP -> {
                        pauseExpirationTimer()
                    }
                    Lifecycle.Event.ON_START -> {
                        // Resumes only when paused (job null) and a deadline is still pending
                        // (nonzero). destroyCurrent and a reported background expiry both set the
                        // deadline to zero, which blocks the resume.
                        if (expirationJob == null && expirationDeadlineElapsed > 0L) {
                            resumeExpirationTimer(wrapper)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Pauses the expiration timer by cancelling the job.
     * Elapsed-realtime deadline tracking means we can resume correctly.
     */
    internal fun pauseExpirationTimer() {
        // Returns early when there is no job or it already finished, so a timer that has fired is
        // never set back to null or relaunched on ON_START.
        val job = expirationJob ?: return
        if (!job.isActive) return
        job.cancel()
        expirationJob = null
        logger.d("Expiration timer paused (app backgrounded)")
    }

    /**
     * Resumes the expiration timer with the remaining time before expiry.
     */
    internal fun resumeExpirationTimer(wrapper: NativeAdapterWrapper) {
        // Worked example: deadline 10_000_000 and now 9_400_000 give 600_000 ms, so a 600 s timer
        // starts. With now at 10_100_000 the result is -100_000, and the ad is reported expired at
        // once.
        val remainingMs = expirationDeadlineElapsed - timeProvider.elapsedRealtime()
        // Expiry that passed while stopped is reported at once, and no timer is launched.
        // The deadline is cleared, so later foreground events do not report it again.
        if (remainingMs <= 0) {
            logger.i("Native ad expired while backgrounded")
            expirationDeadlineElapsed = 0L
            nativeAdListener?.onNativeAdExpired(wrapper.toDto())
            return
        }
        // The deadline is not cleared when this timer fires, but the completed job stays assigned,
        // so the ON_START condition remains false.
        expirationJob = scope.launch {
            delay(remainingMs)
            if (currentWrapper === wrapper) {
                // Logs the full timeout length, not the remaining time that was used for the
                // delay.
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(wrapper.toDto())
            }
        }
        logger.d("Expiration timer resumed — ${remainingMs / 1000}s remaining")
    }

    // =========================================================================================
    // Expiration timer
    // =========================================================================================

    private fun startExpirationTimer(wrapper: NativeAdapterWrapper) {
        expirationJob?.cancel()
        // For example, with elapsedRealtime 5_000 the deadline becomes 3_605_000. The resume logic
        // reads this value.
        expirationDeadlineElapsed = timeProvider.elapsedRealtime() + EXPIRATION_TIMEOUT_MS
        expirationJob = scope.launch {
            // The expired callback fires only if this wrapper is still current when the delay
            // ends.
            delay(EXPIRATION_TIMEOUT_MS)
            if (currentWrapper === wrapper) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1000}s")
                nativeAdListener?.onNativeAdExpired(wrapper.toDto())
            }
        }
    }

    // =========================================================================================
    // Helpers
    // =========================================================================================

    private fun buildClickableViews(view: CloudXNativeAdView): List<View> {
        // Views the layout does not supply are dropped. What remains is passed to the adapter as
        // the clickable set.
        return listOfNotNull(
            view.getCallToActionView(),
            view.getTitleView(),
            view.getBodyView(),
            view.getIconView(),
            view.getMediaContentViewGroup(),
            view.getAdvertiserView(),
        )
    }

    /**
     * Safe cleanup - keeps listeners alive for re-load
     * Does NOT destroy the manager itself
     */
    internal fun destroyCurrent() {
        // Cancel observers first to stop events flowing into the dying wrapper
        eventObserverJob?.cancel()
        // Each job reference is set to null after cancelling, so the null checks elsewhere treat
        // the timer as stopped.
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        // Setting the deadline to zero stops a later ON_START from resuming a timer for the
        // removed wrapper.
        expirationDeadlineElapsed = 0L

        // The wrapper is destroyed only after its observers are cancelled, and the listeners are
        // kept for the next load.
        currentWrapper?.destroy()
        currentWrapper = null
    }

    private fun recordMethodLoad(error: CloudXError? = null) {
        // getAndSet clears the stamp atomically, so each load attempt can record at most one
        // metric.
        val loadStart = loadStartTimeMs.getAndSet(0L)
        // A zero stamp means the attempt was already recorded or was reset, and nothing is
        // tracked.
        if (loadStart > 0) {
            val auctionSnap = adLoader.lastAuctionSnapshot
            TelemetryMetricsCollector.instance.track(
                TelemetryMetric.MethodLoad(
                    timeProvider.uptimeMillis() - loadStart,
                    auctionSnap.context,
                    auctionSnap.auctionPayload,
                    error?.toTelemetryError(),
                )
            )
        }
    }

    private fun renderIntoView(
        wrapper: NativeAdapterWrapper,
        view: CloudXNativeAdView
    ): Boolean {
        // Without the adapter's asset object nothing can be bound, so the failure callback fires
        // and false is returned.
        val nativeAd = wrapper.loadedNativeAd
        if (nativeAd == null) {
            val error = CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                "Cannot render: native ad assets not available"
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return false
        }
        populateViewWithAssets(view, nativeAd)

        // A false result is only logged, and rendering still counts as successful.
        val prepared = nativeAd.prepareForInteraction(buildClickableViews(view), view)
        if (!prepared) {
            logger.e("prepareForInteraction returned false — click/impression tracking may not work for ad unit $adUnitId")
        }
        return true
    }

    private fun populateViewWithAssets(view: CloudXNativeAdView, ad: CloudXNativeAd) {
        // Missing text assets become empty strings, which clears any text left from a previous ad.
        view.getTitleView()?.text = ad.title.orEmpty()
        view.getBodyView()?.text = ad.body.orEmpty()
        view.getAdvertiserView()?.text = ad.advertiser.orEmpty()
        (view.getCallToActionView() as? TextView)?.text = ad.callToAction.orEmpty()
        // The call-to-action view is hidden when there is no call-to-action text, whether or not
        // the view is a TextView.
        view.getCallToActionView()?.visibility = when {
            ad.callToAction != null -> View.VISIBLE
            else -> View.GONE
        }

        // Image assets
        if (NativeImageAssetBinder.bind(view.getIconView(), ad.icon)) {
            // The icon is shown only when the binder reports success; otherwise it is hidden.
            view.getIconView()?.visibility = View.VISIBLE
        } else {
            view.getIconView()?.visibility = View.GONE
        }

        // Media view
        val mediaView = ad.mediaView
        val mediaContainer = view.getMediaContentViewGroup()
        if (mediaView != null && mediaContainer != null) {
            mediaContainer.removeAllViews()
            // An Android View can have only one parent, so the media view is detached from any
            // previous container before it is added.
            val mediaParent = mediaView.parent as? ViewGroup
            mediaParent?.removeView(mediaView)
            mediaContainer.addView(mediaView)
            mediaContainer.visibility = View.VISIBLE
        } else {
            // Without a media view or a container, any old content is removed and the container is
            // hidden.
            view.getMediaContentViewGroup()?.let {
                it.removeAllViews()
                it.visibility = View.GONE
            }
        }

        // Options view
        val optionsView = ad.optionsView
        val optionsContainer = view.getOptionsContentViewGroup()
        if (optionsView != null && optionsContainer != null) {
            optionsContainer.removeAllViews()
            // Same detach-then-add step as for media, because the adapter may supply a view that
            // is already attached.
            val optionsParent = optionsView.parent as? ViewGroup
            optionsParent?.removeView(optionsView)
            optionsContainer.addView(optionsView)
            optionsContainer.visibility = View.VISIBLE
        } else {
            view.getOptionsContentViewGroup()?.let {
                it.removeAllViews()
                it.visibility = View.GONE
            }
        }

        // Ratings below 3.0 are treated as absent. For example, 2.5 hides the container and 4.2
        // shows a small bar with 4.2 of 5 stars.
        val starRating = ad.starRating?.takeIf { it >= MIN_VISIBLE_STAR_RATING }
        val starRatingContainer = view.getStarRatingContentViewGroup()
        if (starRating != null && starRatingContainer != null) {
            starRatingContainer.removeAllViews()
            starRatingContainer.addView(
                RatingBar(starRatingContainer.context, null, android.R.attr.ratingBarStyleSmall).apply {
                    // The bar is a display indicator only, so users cannot change the rating.
                    numStars = 5
                    rating = starRating.toFloat()
                    setIsIndicator(true)
                }
            )
            starRatingContainer.visibility = View.VISIBLE
        } else {
            view.getStarRatingContentViewGroup()?.let {
                it.removeAllViews()
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Matches on ad unit only, so any ad object from this unit destroys the current wrapper.
     */
    fun destroyAd(ad: CloudXAd) {
        val wrapper = currentWrapper ?: return
        if (wrapper.adUnitId == ad.adUnitId) {
            adLoader.clearAuctionDedup()
            destroyCurrent()
        }
    }

    /**
     * Sets the flag first so finalize does not warn. Afterwards the cancelled scope lets no new
     * coroutine run, so load() has no effect.
     */
    override fun destroy() {
        isDestroyed = true
        adLoader.clearAuctionDedup()
        destroyCurrent()
        nativeAdListener = null
        revenueListener = null
        scope.cancel()
    }

    /**
     * Only logs a warning. It releases nothing.
     */
    protected fun finalize() {
        if (!isDestroyed) {
            CXLogger.w(
                "NativeManager",
                "NativeManager for $adUnitId was garbage-collected without destroy() being called. " +
                    "Always call destroy() to release ad resources."
            )
        }
    }

    companion object {
        /**
         * One hour in milliseconds, counted from a successful load.
         */
        private const val EXPIRATION_TIMEOUT_MS = 3_600_000L
        /**
         * The lowest star rating for which a rating bar is shown.
         */
        private const val MIN_VISIBLE_STAR_RATING = 3.0
    }
}
