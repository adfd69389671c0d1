/*
 * Times WebView creation on the uptime clock and reports the elapsed milliseconds as renderer
 * telemetry.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Runs [block] (WebView creation) and reports its duration as `renderer_webview_create_ms`.
 */
internal inline fun <T> RendererTelemetry.trackWebViewCreate(
    timeProvider: TimeProviderService = TimeProviderService(),
    block: () -> T,
): T {
    val start = timeProvider.uptimeMillis()
    val result = block()
    // Clamped at zero; if block throws, nothing is tracked.
    track(
        "renderer_webview_create_ms",
        value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
    )
    return result
}
