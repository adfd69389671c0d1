package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

/** Records whether the user touched the renderer WebView and when the last touch happened. */
internal class RendererTouchTracker(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /**
     * This is a separate flag because a touch recorded at uptime 0 still counts here, while
     * millisSinceLastTouch treats 0 as "no touch".
     */
    private var touched: Boolean = false

    /**
     * Uptime millis ([TimeProviderService.uptimeMillis]) of the last touch, or `0` if no touch
     * occurred. Resets on [reset].
     */
    private var lastTouchAtMs: Long = 0L

    fun lastTouchAtMs(): Long = lastTouchAtMs

    /**
     * Uptime millis since the last touch, or `null` if no touch has
     * occurred since the last [reset].
     */
    fun millisSinceLastTouch(): Long? =
        lastTouchAtMs.takeIf { it > 0L }?.let { (timeProvider.uptimeMillis() - it).coerceAtLeast(0L) }

    fun recordTouch() = recordTouch(timeProvider.uptimeMillis())

    /** Records a touch at an explicit uptime millis value. */
    fun recordTouch(atUptimeMillis: Long) {
        touched = true
        lastTouchAtMs = atUptimeMillis
    }

    /**
     * Clears both the flag and the timestamp, so millisSinceLastTouch returns null until the next
     * touch.
     */
    fun reset() {
        touched = false
        lastTouchAtMs = 0L
    }

    fun wasTouched(): Boolean = touched
}
