package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * MRAID [FullscreenAd]: loads the creative into [mraidWebView], forwards viewability and exposure
 * from a [ViewabilityTracker] to the [MraidManager], reports the impression once the tracker
 * qualifies it, and presents the ad through [presenter] in the `MraidAdActivity` fullscreen
 * container.
 *
 * [destroy] may be called from any thread; the `@Volatile` [destroyed] flag gates callback
 * delivery afterwards. Every terminal callback goes through the single-shot [terminalReported]
 * flag, so at most one terminal callback is delivered.
 *
 * Lifecycle: one instance per ad. Repeat [show] calls are no-ops and [destroy] runs once; it tears
 * down the viewability tracker, then the MRAID manager, then the WebView.
 */
public class MraidFullscreenAd internal constructor(
    private val context: Context,
    private val adm: String,
    private val mraidWebView: MraidWebView,
    /** Also the foreground time required before [FullscreenAd.Listener.onComplete] can fire. */
    private val closeButtonDelay: Duration,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    createMraidManager: (MraidManagerListener) -> MraidManager = { mraidListener ->
        MraidManager(
            applicationContext = context,
            webView = mraidWebView,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            mraidManagerListener = mraidListener,
            placementType = MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = rendererTelemetry
        )
    },
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = { scope ->
        mraidWebView.createViewabilityTracker(scope)
    },
    private val presenter: FullscreenPresenter = object : FullscreenPresenter {
        override suspend fun present(
            context: Context,
            view: MraidWebView,
            closeButtonDelay: Duration,
            onVisible: () -> Unit,
        ) = MraidAdActivity.show(context, view, closeButtonDelay, onVisible, rendererTelemetry)
    },
    private val dismissContainer: () -> Boolean = MraidAdActivity.Companion::dismissCurrent,
    /** Whether the presentation is in the foreground; `MraidAdActivity.presentationForeground` by default. */
    private val foregroundSignal: StateFlow<Boolean> = MraidAdActivity.presentationForeground,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {

    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("MraidFullscreenAd")

    private val watchdog = MraidFullscreenWatchdog(
        scope = scope,
        closeButtonDelay = closeButtonDelay,
        rendererTelemetry = rendererTelemetry,
    )

    /** Presentation phase of the ad. */
    private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    /** Set by [destroy]; checked before delivering callbacks. */
    @Volatile
    private var destroyed = false
    private var impressionJob: Job? = null
    @Volatile
    private var impressionFired: Boolean = false
    private var rewardEligible = false
    private var terminalReported = false

    @Volatile
    private var phase: Phase = Phase.LOADING

    // Must be initialized before visibilityTracker, whose collectors forward into this manager.
    private val mraidManager: MraidManager = createMraidManager(createMraidManagerListener())

    // Forward viewability and exposure to the MRAID manager.
    private val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope).also { tracker ->
        tracker.isViewable.onEach { mraidManager.updateViewability(it) }.launchIn(scope)
        tracker.exposure.onEach { mraidManager.updateExposure(it) }.launchIn(scope)
    }

    // showCalled is true in every phase after LOADING, including ERRORED.
    private val showCalled: Boolean get() = phase != Phase.LOADING

    private val wasShown: Boolean get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    private fun deliverPhaseFailure() {
        when (phase) {
            Phase.LOADING -> listener.onLoadError()
            Phase.PRESENTING -> listener.onShowError()
            Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
        }
    }

    private inline fun deliverTerminalOnce(deliver: () -> Unit) {
        if (terminalReported) return
        // The flag is set before delivery, so a terminal call made from inside the listener is
        // dropped.
        terminalReported = true
        deliver()
    }

    private fun observePostLoadError(): Job {
        return scope.launch {
            mraidWebView.hasUnrecoverableError.first { it }
            // A failure arriving after destroy is not reported.
            if (destroyed) return@launch

            watchdog.destroy()
            impressionJob?.cancel()
            // A generic unrecoverable-error diagnostic is used when the WebView recorded no
            // specific load error.
            val diagnostic = mraidWebView.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
            emitRendererFailure(rendererTelemetry, diagnostic, "renderer_render_failed", "post_load_failure")
            when (phase) {
                Phase.VISIBLE -> {
                    // ERRORED is set before dismissing, so the later presentation-end event only
                    // delivers onHide.
                    phase = Phase.ERRORED
                    // A true result means a container was dismissed, and the end of its
                    // presentation delivers onHide; otherwise onHide is delivered here.
                    if (dismissContainer()) {
                        rendererTelemetry.track("renderer_fullscreen_crash_close")
                    } else {
                        deliverTerminalOnce { listener.onHide() }
                    }
                }
                // After onLoad but before show, the failure is still reported as onLoadError.
                Phase.LOADING -> deliverTerminalOnce { deliverPhaseFailure() }
                Phase.PRESENTING -> {
                    // Report the failure, then close the container that may be coming up.
                    deliverTerminalOnce { deliverPhaseFailure() }
                    // The presentation-end event that follows is absorbed because the terminal
                    // callback was already delivered.
                    dismissContainer()
                }
                // A post-load error is handled only once, so there is nothing left to report.
                Phase.ERRORED -> Unit
            }
        }
    }

    private fun createMraidManagerListener() = object : MraidManagerListener {
        override fun onMraidReady() {
            watchdog.onMraidReady(initializeCalled = showCalled)
        }

        override fun onMraidContentError(mediaType: String, src: String, error: String) {
            // Ignored: no callback, no auto-close.
        }

        override fun onMraidOpenUrl(url: String) {
            // Reported as a click; the URL itself is not passed on.
            listener.onClick()
        }

        override fun onMraidClose() {
            // Close is always delegated to the container.
            dismissContainer()
        }

        override fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            MraidAdActivity.setOrientationProperties(allowOrientationChange, forceOrientation)
        }
    }

    internal fun onAdVisible() {
        // Ignored once destroyed, after a terminal callback, or outside PRESENTING.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        // VISIBLE is set before onShow, so a second visibility signal is ignored.
        phase = Phase.VISIBLE
        watchdog.onAdVisible(impressionFired)
        rendererTelemetry.track("renderer_render_success")
        listener.onShow()
        // The listener may have destroyed the ad.
        if (destroyed) return
        // Reward eligibility needs closeButtonDelay of foreground time; time spent in the
        // background pauses the countdown.
        if (closeButtonDelay.isPositive()) {
            scope.launch {
                var remaining = closeButtonDelay
                // The countdown starts only once the presentation is in the foreground.
                foregroundSignal.first { it }
                // Each pass times one foreground stretch. For example, with a 5s delay, going to
                // the background after 2s leaves 3s, and a later uninterrupted 3s in the
                // foreground makes the ad reward eligible.
                while (true) {
                    val mark = timeSource.markNow()
                    // Null means the remaining time ran out with no switch to the background, so
                    // the countdown is done.
                    withTimeoutOrNull(remaining) {
                        foregroundSignal.first { !it }
                    } ?: break
                    // Only the time spent in the foreground is subtracted; the wait for the return
                    // to the foreground below is not counted.
                    remaining -= mark.elapsedNow()
                    if (!remaining.isPositive()) break
                    foregroundSignal.first { it }
                }
                rewardEligible = true
            }
        } else {
            rewardEligible = true
        }
    }

    private fun reportPresentationFailure() {
        rendererTelemetry.track("renderer_render_failed", "presentation_failure")
        // Route to the failure callback of the current phase.
        deliverPhaseFailure()
    }

    private enum class PresentationTerminalEvent { DISMISSED, FAILED }

    private fun handlePresentationTerminalEvent(event: PresentationTerminalEvent) {
        if (destroyed) return
        deliverTerminalOnce {
            if (phase == Phase.ERRORED) {
                // A post-load crash already moved the ad to ERRORED; only onHide remains.
                listener.onHide()
            } else if (event == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE) {
                // onComplete is reported only after the foreground countdown has finished, and
                // always before onHide.
                if (rewardEligible) listener.onComplete()
                listener.onHide()
            } else {
                reportPresentationFailure()
            }
        }
    }

    /**
     * Idempotent, callable from any thread. Cancels the running work of [scope], then on [scope]
     * destroys the viewability tracker, cleans up the MRAID manager and destroys the WebView, in
     * that order; [scope] is cancelled once that teardown completes.
     */
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // wasShown covers VISIBLE and ERRORED; presenting without becoming visible does not count.
        if (wasShown && !impressionFired) {
            rendererTelemetry.track("renderer_close_before_impression")
        }
        watchdog.destroy()
        // Only the children are cancelled, so the scope can still launch the teardown below; the
        // scope itself is cancelled when that teardown completes.
        scope.coroutineContext.cancelChildren()
        scope.launch {
            // The nested finally blocks run every teardown step even if an earlier one throws.
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup() // before the view is torn down
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    override fun load() {
        // This counts UTF-8 bytes, not characters. For example, "é" is 2 bytes.
        val admBytes = adm.toByteArray(Charsets.UTF_8).size
        if (trackAdmSizeRejection(rendererTelemetry, admBytes)) {
            listener.onLoadError()
            return
        }
        // Clicks reported by the WebView are delivered for the ad's lifetime.
        mraidWebView.clickthroughEvent.onEach { listener.onClick() }.launchIn(scope)
        watchdog.onLoadStarted()
        scope.launch {
            // The advertising-id fetch counts against the load timeout.
            val result = withTimeoutOrNull(LOAD_TIMEOUT) {
                val advertisingId = advertisingIdProvider.getAdvertisingId()
                mraidWebView.loadHtml(adm, advertisingId.advertisingId, advertisingId.isLimitAdTrackingEnabled)
            }
            // Null means LOAD_TIMEOUT elapsed before loadHtml returned.
            when (result) {
                null -> {
                    watchdog.onLoadFailed()
                    rendererTelemetry.track("renderer_load_failed", "loading_indicator_timeout")
                    listener.onLoadError()
                }
                is CXResult.Success -> {
                    rendererTelemetry.track(
                        "renderer_creative_size_bytes",
                        value = admBytes.toLong(),
                    )
                    listener.onLoad()
                    // Watch for WebView failures after a successful load.
                    observePostLoadError()
                }
                is CXResult.Failure -> {
                    watchdog.onLoadFailed()
                    emitRendererFailure(rendererTelemetry, result.error, "renderer_load_failed", "initial_load_failure")
                    listener.onLoadError()
                }
            }
        }
    }

    override fun show() {
        if (phase != Phase.LOADING) return // repeat show is a no-op
        phase = Phase.PRESENTING
        // Armed before the container is launched.
        watchdog.onShowCalled()
        // Report the impression once the tracker qualifies it.
        impressionJob = scope.launch {
            // The impression waits for the first qualification from the tracker.
            visibilityTracker.qualifiedImpression.first()
            impressionFired = true
            mraidWebView.fireOmidImpression()
            watchdog.onImpression()
            listener.onImpression()
        }
        scope.launch {
            // Presentation end: a normal return is a dismissal, any other error a presentation
            // failure; cancellation propagates.
            val event = try {
                presenter.present(context, mraidWebView, closeButtonDelay, onVisible = ::onAdVisible)
                PresentationTerminalEvent.DISMISSED
            } catch (error: CancellationException) {
                impressionJob?.cancel()
                throw error
            } catch (error: Throwable) {
                PresentationTerminalEvent.FAILED
            }
            // Once the container is gone, a late qualification can no longer report an impression.
            impressionJob?.cancel()
            watchdog.onPresentationEnded()
            handlePresentationTerminalEvent(event)
        }
        // Creative signalled readiness → flag the fullscreen activity. Collected only after the
        // presentation started (which clears the flag), so readiness reached during load is
        // replayed to the activity.
        mraidManager.isCreativeReady.onEach { isReady ->
            if (isReady) MraidAdActivity.markCreativeReady()
        }.launchIn(scope)
    }

    private companion object { val LOAD_TIMEOUT = 10.seconds } // whole load, including the advertising-id fetch
}
