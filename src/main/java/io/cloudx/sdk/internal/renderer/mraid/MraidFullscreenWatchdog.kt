package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Observes fullscreen MRAID lifecycle transitions and reports watchdog stages that need wall-clock
 * timeouts separate from renderer renewal.
 */
internal class MraidFullscreenWatchdog(
    private val scope: CoroutineScope,
    private val closeButtonDelay: Duration,
    private val rendererTelemetry: RendererTelemetry
) {
    private var loadFailed = false
    /**
     * Read inside timer coroutines after the delay, so a timer that has already woken when destroy
     * runs still reports nothing.
     */
    @Volatile
    private var destroyed = false
    private var stuckLoadJob: Job? = null
    private var stuckReadyJob: Job? = null
    private var stuckImpressionJob: Job? = null
    private var stuckCloseJob: Job? = null

    /**
     * Marks the watchdog as terminal and cancels all timers.
     */
    fun destroy() {
        destroyed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    /**
     * Starts the impression and close timeout windows once the ad becomes visible.
     */
    fun onAdVisible(impressionConfirmed: Boolean) {
        if (!impressionConfirmed) {
            // No impression timer is started when the impression was already confirmed.
            stuckImpressionJob = armStuckWatchdog(STUCK_IMPRESSION_TIMEOUT, "renderer_stuck_impression")
        }

        // A negative delay clamps to zero, so the close window is at least 30 s. A 5 s button
        // delay reports after 35 s.
        val closeDelay = closeButtonDelay.coerceAtLeast(Duration.ZERO)
        stuckCloseJob = armStuckWatchdog(closeDelay + STUCK_CLOSE_TIMEOUT, "renderer_stuck_close")
    }

    /**
     * Cancels the impression timeout when the ad-specific impression signal lands.
     */
    fun onImpression() {
        stuckImpressionJob?.cancel()
    }

    /**
     * Tracks that the load stage has reached a terminal failure.
     */
    fun onLoadFailed() {
        // This flag is never cleared, so a later onMraidReady will not arm the ready timer.
        loadFailed = true
        stuckLoadJob?.cancel()
        stuckReadyJob?.cancel()
    }

    /**
     * Starts the load timeout window.
     */
    fun onLoadStarted() {
        stuckLoadJob = armStuckWatchdog(STUCK_LOAD_TIMEOUT, "renderer_stuck_load")
    }

    /**
     * Cancels the load timeout and starts the ready timeout unless initialize() was already called
     * or the load has failed.
     */
    fun onMraidReady(initializeCalled: Boolean) {
        // The ready timer is only needed while initialize() has not been called.
        stuckLoadJob?.cancel()
        if (!initializeCalled && !loadFailed) {
            stuckReadyJob = armStuckWatchdog(STUCK_READY_TIMEOUT, "renderer_stuck_ready")
        }
    }

    /**
     * Cancels the ready timeout once show is called.
     */
    fun onShowCalled() {
        stuckReadyJob?.cancel()
    }

    /**
     * Clears impression and close timers when the fullscreen ad is dismissed.
     */
    fun onPresentationEnded() {
        stuckImpressionJob?.cancel()
        stuckCloseJob?.cancel()
    }

    /**
     * Starts a stage-specific timer that reports [metricName] after [timeout] unless it is
     * cancelled first or the watchdog has been destroyed.
     */
    private fun armStuckWatchdog(
        timeout: Duration,
        metricName: String
    ): Job =
        scope.launch {
            // delay is cancellable, so cancelling the job before the timeout skips the report.
            delay(timeout)
            if (destroyed) return@launch
            rendererTelemetry.track(metricName)
        }
    private companion object {
        val STUCK_LOAD_TIMEOUT: Duration = 30.seconds
        val STUCK_READY_TIMEOUT: Duration = 60.seconds
        val STUCK_IMPRESSION_TIMEOUT: Duration = 12.seconds
        val STUCK_CLOSE_TIMEOUT: Duration = 30.seconds
    }
}
