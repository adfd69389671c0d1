/*
 * Rejects empty ad markup and markup over 8 MB, logging renderer_load_failed with a reason.
 */
package io.cloudx.sdk.internal.renderer

internal const val MAX_ADM_SIZE_BYTES = 8 * 1024 * 1024 // 8 MB

/**
 * Returns true when the markup should be rejected. A size of exactly 8 MB still passes.
 */
internal fun trackAdmSizeRejection(rendererTelemetry: RendererTelemetry, sizeBytes: Int): Boolean {
    return when {
        sizeBytes == 0 -> {
            rendererTelemetry.track(metricName = "renderer_load_failed", reason = "empty_adm")
            true
        }
        sizeBytes > MAX_ADM_SIZE_BYTES -> {
            rendererTelemetry.track(metricName = "renderer_load_failed", reason = "size_limit_exceeded")
            true
        }
        else -> false
    }
}
