package io.cloudx.sdk.internal.renderer

import android.view.MotionEvent
import android.view.View

/** Installs a touch listener that records interactions on [tracker]. */
internal fun installRendererTouchTracking(view: View, tracker: RendererTouchTracker) {
    view.setOnTouchListener { _, event ->
        tracker.recordTouch()
        // Every action records a touch, but only moves are consumed. The WebView still receives
        // down and up events, but not moves.
        shouldConsumeRendererTouchAction(event.action)
    }
}

/** Only [MotionEvent.ACTION_MOVE] events are consumed by the touch listener. */
internal fun shouldConsumeRendererTouchAction(action: Int): Boolean =
    action == MotionEvent.ACTION_MOVE
