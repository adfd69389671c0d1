package io.cloudx.sdk.internal.renderer.mraid

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import java.io.ByteArrayInputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Page-load, error and navigation handling for [MraidWebView]. A main-frame navigation (a link or
 * `location =` in the creative) is a click: it is opened outside the app after a user touch and
 * reported on [clickthroughEvent]; the creative's page itself is never replaced.
 */
internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded = _isPageLoaded.asStateFlow()

    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError = _hasUnrecoverableError.asStateFlow()

    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError = _lastLoadError.asStateFlow()

    private val _clickthroughEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent.asSharedFlow()

    private var pageLoadStartMs: Long? = null
    private var htmlLoadReported = false
    private var htmlPaintReported = false

    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlLoadReported = false
        htmlPaintReported = false
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        if (!htmlPaintReported) {
            htmlPaintReported = true
            trackSinceLoadStart("renderer_html_paint_ms")
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        if (!htmlLoadReported) {
            htmlLoadReported = true
            trackSinceLoadStart("renderer_html_load_ms")
        }
        logger.d("onPageFinished")
    }

    private fun trackSinceLoadStart(metricName: String) {
        val start = pageLoadStartMs ?: return
        rendererTelemetry.track(metricName, value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L))
    }

    /**
     * The runtime is injected at document start, so a creative's own `<script src="mraid.js">` gets
     * an empty script instead of a failed request.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (request.url.lastPathSegment != MRAID_JS) return null
        return WebResourceResponse("text/javascript", "utf-8", ByteArrayInputStream(ByteArray(0)))
    }

    // Before Android 6 only this callback exists, and only for the main frame.
    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        _lastLoadError.value = RendererError.MainFrameLoadFailed("MraidWebView", description, failingUrl, errorCode)
            .toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("Main-frame onReceivedError $description")
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        val description = error.description.toString()
        if (request.isForMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                "MraidWebView",
                description,
                request.url.toString(),
                error.errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else {
            // A failed image or script does not fail the ad.
            logger.w("MRAID subresource failed to load: $description")
            rendererTelemetry.track("renderer_subresource_failure", domain = "android.webkit", errorCode = error.errorCode)
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame) return
        logger.w("MRAID subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            "renderer_subresource_failure",
            domain = "android.webkit.http",
            errorCode = errorResponse.statusCode,
        )
    }

    /**
     * Returning true keeps the app alive after the renderer died; the WebView cannot be used any
     * more, so the error state is set and the view torn down.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        _lastLoadError.value = RendererError.RenderProcessGone("MraidWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframes (e.g. a tracking iframe) navigate in place.
        if (!request.isForMainFrame) return false
        val url = RendererClickUrlPolicy.toExternalUrl(request.url.toString())
        when {
            url == null -> denyNavigation("disallowed_scheme")
            // A link is followed only after a user touch on the creative.
            !touchTracker.wasTouched() -> denyNavigation("user_activation_required")
            externalLinkHandler(url).isFailure -> denyNavigation("external_open_failed")
            else -> {
                trackWebViewClick(rendererTelemetry, url, touchTracker.millisSinceLastTouch())
                _clickthroughEvent.tryEmit(Unit)
            }
        }
        return true
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // This callback cannot tell main-frame requests from subframe ones, so all are blocked.
        logger.w("Blocking MRAID navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }

    private fun denyNavigation(reason: String) {
        logger.w("Blocking MRAID navigation (reason=$reason)")
        rendererTelemetry.track("method_renderer_navigation_denied", reason)
        rendererTelemetry.track("renderer_click_blocked", reason)
    }

    private companion object {
        const val MRAID_JS = "mraid.js"
    }
}
