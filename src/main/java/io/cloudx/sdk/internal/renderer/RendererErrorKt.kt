@file:JvmName("RendererErrorKt")

package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError

/**
 * Canonical reason of the renderer failure carried by this error.
 * Returns null when the error didn't come from a renderer.
 */
internal fun CloudXError.toRendererReason(): String? =
    (cause as? RendererError.Exception)?.category?.toIosCanonicalReason()

/** iOS canonical reason for a renderer category. */
internal fun RendererError.Category.toIosCanonicalReason(): String = when (this) {
    // Several categories share "RenderingFailure", so the reason alone cannot tell them apart.
    RendererError.Category.RenderProcessGone -> "webcontent_terminated"
    RendererError.Category.DocumentStartScriptUnsupported -> "RenderingFailure"
    RendererError.Category.BridgeUnsupported -> "bridge_unsupported"
    RendererError.Category.MainFrameLoadFailed -> "NetworkFailure"
    RendererError.Category.UnrecoverableWebViewError -> "RenderingFailure"
    RendererError.Category.LoadCallFailed -> "RenderingFailure"
}

/** Optional renderer error domain recovered from the typed WebView failure. */
internal fun CloudXError.toRendererErrorDomain(): String? =
    (cause as? RendererError.Exception)?.cause?.let { it::class.java.name }

/** Optional renderer error code recovered from the typed WebView failure. */
internal fun CloudXError.toRendererErrorCode(): Int? =
    (cause as? RendererError.Exception)?.errorCode

/**
 * Tracks a renderer failure. Render-process crashes are reported under the crash
 * metric; other failures under [nonCrashMetricName].
 */
internal fun emitRendererFailure(
    rendererTelemetry: RendererTelemetry,
    error: CloudXError,
    nonCrashMetricName: String,
    nonCrashFallbackReason: String,
) {
    // For an error not raised by a renderer this is null, so it is never counted as a crash.
    val exception = error.cause as? RendererError.Exception
    val isCrash = exception?.category == RendererError.Category.RenderProcessGone
    // Non-renderer errors report nonCrashFallbackReason. The domain is the wrapped cause's class
    // name, which only LoadCallFailed supplies.
    rendererTelemetry.track(
        if (isCrash) "renderer_webview_crash" else nonCrashMetricName,
        error.toRendererReason() ?: if (isCrash) "webcontent_terminated" else nonCrashFallbackReason,
        error.toRendererErrorDomain(),
        error.toRendererErrorCode(),
    )
}
