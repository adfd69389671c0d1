/*
 * Serves as the WebViewClient for a VAST playback page. It hands every subresource request to a
 * media handler and turns main-frame load failures or render-process loss into a stored
 * CloudXError plus an unrecoverable flag. It also reports media failures and navigation denials as
 * telemetry, while page readiness and errors are exposed as StateFlows for observers. Load and
 * first-paint timing are measured from markPageLoadStarted, which must run before the page loads
 * for either metric to be sent, and each metric is sent at most once per start. Main-frame
 * navigation is never let through to the WebView; when permitted it is routed to
 * endCardNavigationHandler instead.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    /**
     * Receives the normalized external URL and the last touch time and returns whether the URL was
     * opened; while null, every main-frame navigation is denied without counting as a click.
     */
    var endCardNavigationHandler: ((String, Long) -> Boolean)? = null

    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded = _isPageLoaded.asStateFlow()

    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError = _hasUnrecoverableError.asStateFlow()
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError = _lastLoadError.asStateFlow()
    /**
     * Null means no timing run is active, so both report methods return without tracking anything.
     */
    private var pageLoadStartMs: Long? = null
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Stops further timing reports until markPageLoadStarted runs again; the one-shot flags are
     * left as they are.
     */
    fun clearPageLoadTiming() {
        pageLoadStartMs = null
    }

    /**
     * Starts a timing run and re-arms both one-shot reports, so a reload gets its own
     * measurements.
     */
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    /**
     * The first visible commit is what the paint metric measures.
     */
    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Only ever set to true in this class; nothing here resets it to false.
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished")
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Whatever the handler returns is used as is; a null response lets the WebView fetch the
        // resource itself.
        return mediaRequestHandler.handle(request)
    }

    /**
     * Older callback that reports main-frame failures only, so it always marks the page
     * unrecoverable and stores no numeric error code.
     */
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        _lastLoadError.value = RendererError.MainFrameLoadFailed(
            "VastWebView",
            description,
            "(vast harness)",
            null,
        ).toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("Main-frame onReceivedError $description")
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        val isMainFrame = request.isForMainFrame
        val description = error.description.toString()
        // Only main-frame failures break the page; subresource failures are logged and tracked but
        // leave the error state untouched.
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                "VastWebView",
                description,
                "(vast harness)",
                error.errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description")
        } else {
            logger.e("VAST media subresource failed to load: $description")
            rendererTelemetry.track(
                "renderer_media_load_failure",
                domain = "android.webkit",
                errorCode = error.errorCode,
            )
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Main-frame HTTP errors are ignored here entirely, so they set neither the error flow nor
        // the unrecoverable flag.
        if (request.isForMainFrame) return
        // A 416 reply is treated as an answer to a range probe, not as a media failure, so it
        // skips telemetry.
        if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
            logger.d("VAST media range probe answered 416 (ignored for telemetry)")
            return
        }
        logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
        rendererTelemetry.track(
            "renderer_media_load_failure",
            domain = "android.webkit.http",
            errorCode = errorResponse.statusCode,
        )
    }

    /**
     * Returning true reports the loss as handled so the app process is not killed; the WebView is
     * then unusable, hence the destroy callback.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        _lastLoadError.value = RendererError.RenderProcessGone("VastWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        return true
    }

    fun reportHtmlLoad() {
        // The two guards make this one-shot: a start at 1000 ms and onPageFinished at 1350 ms
        // tracks 350, and a later finish is ignored until the next start; negative deltas are
        // clamped to 0.
        val start = pageLoadStartMs ?: return
        if (htmlLoadReported) return
        htmlLoadReported = true
        rendererTelemetry.track(
            "renderer_html_load_ms",
            value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0),
        )
    }

    fun reportHtmlPaint() {
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        rendererTelemetry.track(
            "renderer_html_paint_ms",
            value = (timeProvider.uptimeMillis() - start).coerceAtLeast(0),
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations proceed inside the page as normal.
        if (!request.isForMainFrame) {
            return false
        }
        // Read once so the checks and the call use the same handler even if the field is
        // reassigned meanwhile.
        val externalHandler = endCardNavigationHandler
        if (externalHandler == null) {
            denyNavigation("disallowed_scheme", isClick = false)
            return true
        }
        // Null when the policy does not accept the URL's scheme.
        val normalized = RendererClickUrlPolicy.toExternalUrl(request.url.toString())
        if (normalized == null) {
            denyNavigation("disallowed_scheme", isClick = true)
            return true
        }
        // Only navigations preceded by a recorded touch are forwarded to the handler.
        if (!touchTracker.wasTouched()) {
            denyNavigation("user_activation_required", isClick = true)
            return true
        }
        val externalOpened = externalHandler(
            normalized,
            touchTracker.lastTouchAtMs(),
        )
        if (!externalOpened) {
            denyNavigation("external_open_failed", isClick = true)
        }
        // True even on success, so the WebView itself always stays on the current page.
        return true
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }

    /**
     * Every denial counts as a navigation denial; only click-type denials also count as blocked
     * clicks.
     */
    private fun denyNavigation(reason: String, isClick: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track("method_renderer_navigation_denied", reason)
        if (isClick) {
            rendererTelemetry.track("renderer_click_blocked", reason)
        }
    }

    private companion object {
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}
