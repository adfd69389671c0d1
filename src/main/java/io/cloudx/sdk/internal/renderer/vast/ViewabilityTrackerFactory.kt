/*
 * Defers building a viewability tracker for a view until a coroutine scope is supplied, then
 * builds it with the view's createViewabilityTracker extension.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.view.View
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only the view, and each invoke receives its own scope.
 */
internal class ViewabilityTrackerFactory(
    private val view: View
) : (CoroutineScope) -> ViewabilityTracker {
    override fun invoke(scope: CoroutineScope) = view.createViewabilityTracker(scope)
}

/** Tracker factory for [view], created once the renderer's scope exists. */
internal fun visibilityTrackerFactory(view: View): (CoroutineScope) -> ViewabilityTracker =
    ViewabilityTrackerFactory(view)
