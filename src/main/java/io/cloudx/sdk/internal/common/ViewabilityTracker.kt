/*
 * Turns periodic samples of one view's geometry into three flows: exposure, a viewable flag and a
 * one-shot qualified impression. A single coroutine on the main dispatcher owns all the timing
 * state. It measures the view, publishes the values and tracks the qualifying streak. destroy
 * cancels that coroutine, and after that the flows keep their last values. The impression flow's
 * replay cache also serves as the "already fired" flag.
 */
package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import io.cloudx.sdk.CloudXDestroyable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A CloudXDestroyable that exposes exposure, viewability and qualified-impression values.
 */
internal interface ViewabilityTracker : CloudXDestroyable {

    /**
     * Holds the latest sample. It starts at 0 with no rectangle until the first measurement runs.
     */
    val exposure: StateFlow<ViewExposure>

    /** Emits once, and replays to late collectors, when the view has qualified for an impression. */
    val qualifiedImpression: SharedFlow<Unit>

    /**
     * True while the last sample showed any part of the view.
     */
    val isViewable: StateFlow<Boolean>
}

/**
 * Sampling starts as soon as the tracker is created. Only destroy, or cancelling the scope, stops
 * it.
 */
internal fun View.createViewabilityTracker(scope: CoroutineScope): ViewabilityTracker =
    ViewViewabilityTracker(this, scope)

/**
 * Samples the view's on-screen share every [SAMPLE_INTERVAL_MS]. The view is viewable while any
 * part of it shows; it qualifies for an impression once at least [IMPRESSION_MIN_PERCENT] of it has
 * shown for [IMPRESSION_MIN_DURATION_MS] without a break.
 */
private class ViewViewabilityTracker(private val view: View, scope: CoroutineScope) : ViewabilityTracker {

    private val _exposure = MutableStateFlow(ViewExposure(0f, null))
    override val exposure: StateFlow<ViewExposure> = _exposure.asStateFlow()

    private val _isViewable = MutableStateFlow(false)
    override val isViewable: StateFlow<Boolean> = _isViewable.asStateFlow()

    private val _qualifiedImpression = MutableSharedFlow<Unit>(replay = 1)
    override val qualifiedImpression: SharedFlow<Unit> = _qualifiedImpression.asSharedFlow()

    // Launched from the constructor on Dispatchers.Main, because view geometry is read on the UI
    // thread.
    private val job: Job = scope.launch(Dispatchers.Main) {
        var qualifyingSinceMs: Long? = null
        // Time is counted by adding the interval after each delay, not by reading a clock, so any
        // time spent beyond each delay is not included.
        var elapsedMs = 0L
        while (isActive) {
            val current = measure()
            _exposure.value = current
            _isViewable.value = current.exposedPercentage > 0f
            // After the emit, the replay cache is no longer empty, so the streak logic stops and
            // the impression never fires twice.
            if (_qualifiedImpression.replayCache.isEmpty()) {
                if (current.exposedPercentage >= IMPRESSION_MIN_PERCENT) {
                    // Starts a streak at the current sample time if none is running. For example,
                    // if the samples at 0, 200, 400, 600, 800 and 1000 ms are all at least 50%,
                    // then 1000 - 0 >= 1000 and the impression fires on the sixth sample.
                    val since = qualifyingSinceMs ?: elapsedMs.also { qualifyingSinceMs = it }
                    if (elapsedMs - since >= IMPRESSION_MIN_DURATION_MS) _qualifiedImpression.emit(Unit)
                } else {
                    // Any sample below the threshold resets the streak, so the duration has to be
                    // continuous.
                    qualifyingSinceMs = null
                }
            }
            delay(SAMPLE_INTERVAL_MS)
            elapsedMs += SAMPLE_INTERVAL_MS
        }
    }

    private fun measure(): ViewExposure {
        // A zero width or height gives an area of 0, which the next check catches before the
        // division.
        val area = view.width.toFloat() * view.height
        val rect = Rect()
        // getLocalVisibleRect returns false when no part of the view is visible, and the rect is
        // not used in that case.
        if (area <= 0f || !view.isAttachedToWindow || !view.isShown || !view.getLocalVisibleRect(rect)) {
            return ViewExposure(0f, null)
        }
        // For example, a 400x300 view with a 400x150 visible rect gives 50%, exactly the
        // impression threshold.
        val percent = (rect.width().toFloat() * rect.height() / area * 100f).coerceIn(0f, 100f)
        return ViewExposure(percent, rect)
    }

    override fun destroy() {
        // Stops sampling. The flows are not reset, and no impression can fire after this.
        job.cancel()
    }

    private companion object {
        const val SAMPLE_INTERVAL_MS = 200L
        const val IMPRESSION_MIN_PERCENT = 50f
        const val IMPRESSION_MIN_DURATION_MS = 1000L
    }
}
