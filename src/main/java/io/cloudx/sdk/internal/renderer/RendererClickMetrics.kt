/*
 * Records click telemetry for WebView ads: the destination's scheme and the click latency.
 */
package io.cloudx.sdk.internal.renderer

import android.net.Uri
import java.util.Locale

/**
 * Lowercases the parsed scheme. Returns null if parsing fails, the scheme is missing or
 * isAllowedScheme rejects it, so only allowed schemes are reported.
 */
internal fun clickDestinationScheme(url: String): String? = runCatching {
    Uri.parse(url).scheme?.lowercase(Locale.ROOT)
}.getOrNull()?.takeIf(RendererClickUrlPolicy::isAllowedScheme)

internal fun trackWebViewClick(rendererTelemetry: RendererTelemetry, url: String, latencyMs: Long?) {
    clickDestinationScheme(url)?.let { scheme ->
        rendererTelemetry.track(metricName = "renderer_click_destination", reason = scheme)
    }
    rendererTelemetry.trackWebViewClickLatency(latencyMs)
}

internal fun RendererTelemetry.trackWebViewClickLatency(latencyMs: Long?) {
    latencyMs?.let { ms ->
        track(metricName = "renderer_click_latency_ms", value = ms)
    }
}
