/*
 * Connects an MRAID creative's WebView to its owner. The constructor registers the bridge, hooks
 * layout changes and waits for the page to load; then it sends the full state, fires ready and
 * tells the owner. Until then, viewability and exposure are only stored and layout and volume
 * updates are dropped, so the first push carries the latest values. The owner must call cleanup to
 * stop the coroutine, the volume tracker and the layout listener.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.ViewExposure
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Native side of the MRAID runtime in [webView]. It handles the creative's calls that arrive
 * through [MraidBridge] and keeps the runtime's state current through `mraid._internal.update`:
 * state, viewability, exposure, sizes and audio volume (in dp and percent, as MRAID 3.0 has them).
 * Once the page has loaded it fires `ready` and reports [isCreativeReady].
 *
 * expand, resize and custom close are not offered; the SDK always shows its own close button.
 * close and unload close a fullscreen ad and are rejected for an inline one.
 */
internal class MraidManager(
    private val applicationContext: Context,
    private val webView: MraidWebView,
    private val externalLinkHandler: ExternalLinkHandler,
    private val mraidManagerListener: MraidManagerListener,
    private val placementType: MraidPlacementType,
    private val rendererTelemetry: RendererTelemetry,
) : MraidBridgeHandler {

    private val logger = CXLogger.forComponent("MraidManager")
    /**
     * Cancelled in cleanup, which also ends a page-load wait that has not finished yet.
     */
    private val scope = ThreadUtils.createMainImmediateScope("MraidManager")

    /**
     * Turns true once, in onPageLoaded; pushIfReady reads it to decide whether an update may go to
     * the runtime yet.
     */
    private val _isCreativeReady = MutableStateFlow(false)
    val isCreativeReady: StateFlow<Boolean> = _isCreativeReady.asStateFlow()

    /**
     * Last viewability from the owner, kept so the initial update in onPageLoaded carries it even
     * when it arrived before the page loaded.
     */
    private var isViewable = false
    /**
     * Stays null until the first updateExposure, and while null the initial update leaves exposure
     * out.
     */
    private var exposure: ViewExposure? = null

    /**
     * Each volume change is pushed as audioVolume once ready. The tracker is started only in
     * onPageLoaded and stopped in cleanup.
     */
    private val audioVolumeTracker = AudioVolumeTracker(applicationContext, Handler(Looper.getMainLooper())) { volume ->
        pushIfReady(JSONObject().put("audioVolume", volume.toDouble()))
    }

    /**
     * Any layout change, a move included, resends all sizes. Before ready the update is dropped,
     * since onPageLoaded sends sizes anyway.
     */
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        pushIfReady(sizes())
    }

    init {
        // The bridge must exist before the page loads, so the creative's first calls reach it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            webView.registerBridge(MraidBridge(this, { webView }, rendererTelemetry = rendererTelemetry))
        } else {
            logger.e("WEB_MESSAGE_LISTENER unsupported; MRAID calls cannot reach the SDK")
        }
        webView.addOnLayoutChangeListener(layoutListener)
        scope.launch {
            // Suspends until isPageLoaded first turns true; if it already is true, onPageLoaded
            // runs at once.
            webView.isPageLoaded.first { it }
            onPageLoaded()
        }
    }

    private fun onPageLoaded() {
        // The initial update goes out through push, not pushIfReady, because the ready flag is
        // still false at this point.
        val initialState = sizes()
            .put("state", "default")
            .put("viewable", isViewable)
        exposure?.let { initialState.put("exposure", it.toJson()) }
        push(initialState)
        // Ready fires after the initial update, so the creative's ready handler already sees the
        // current state and sizes.
        webView.runJavaScript("mraid._internal.fireReady()")
        // Set only after the initial update, so no incremental update can reach the runtime before
        // it.
        _isCreativeReady.value = true
        audioVolumeTracker.start()
        mraidManagerListener.onMraidReady()
    }

    fun updateViewability(isViewable: Boolean) {
        this.isViewable = isViewable
        pushIfReady(JSONObject().put("viewable", isViewable))
    }

    fun updateExposure(exposure: ViewExposure) {
        this.exposure = exposure
        pushIfReady(JSONObject().put("exposure", exposure.toJson()))
    }

    /** Stops the volume observer and all work; the WebView itself is destroyed by the owner. */
    fun cleanup() {
        // Cancelling first stops a pending page-load wait, so onPageLoaded cannot start the volume
        // tracker after it was stopped.
        scope.cancel()
        audioVolumeTracker.stop()
        webView.removeOnLayoutChangeListener(layoutListener)
    }

    override fun onOpen(url: String) {
        // Null when the policy rejects the URL; otherwise this is the URL handed to the link
        // handler.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(url)
        when {
            externalUrl == null -> denyOpen("disallowed_scheme")
            // Only a creative the user touched may leave the app.
            !webView.wasTouched() -> denyOpen("user_activation_required")
            // The launch happens inside this check. A failed Result is a denial, and only a
            // successful launch is tracked as a click and reported to the owner.
            externalLinkHandler(externalUrl).isFailure -> denyOpen("external_open_failed")
            else -> {
                trackWebViewClick(rendererTelemetry, externalUrl, webView.millisSinceLastTouch())
                mraidManagerListener.onMraidOpenUrl(externalUrl)
            }
        }
    }

    override fun onClose() {
        // Only an interstitial placement closes. For an inline ad, the creative gets an MRAID
        // error event instead.
        if (placementType == MraidPlacementType.INTERSTITIAL) {
            mraidManagerListener.onMraidClose()
        } else {
            reject("method_renderer_mraid_close_rejected", "close")
        }
    }

    override fun onUnload() {
        if (placementType == MraidPlacementType.INTERSTITIAL) {
            mraidManagerListener.onMraidClose()
        } else {
            reject("method_renderer_mraid_unload_rejected", "unload")
        }
    }

    override fun onContentError(mediaType: String, src: String, error: String) {
        mraidManagerListener.onMraidContentError(mediaType, src, error)
    }

    override fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        mraidManagerListener.onMraidOrientationProperties(allowOrientationChange, forceOrientation)
    }

    override fun onUnsupportedFeature(feature: String) {
        // The runtime already fired the MRAID error event; only the telemetry is left.
        when (feature) {
            // Each known feature maps to its own metric; an unknown name is only logged at debug
            // level.
            MraidBridge.FEATURE_EXPAND -> rendererTelemetry.track("renderer_mraid_expand_error", "unsupported")
            MraidBridge.FEATURE_RESIZE -> rendererTelemetry.track("renderer_mraid_resize_error", "unsupported")
            MraidBridge.FEATURE_USE_CUSTOM_CLOSE -> rendererTelemetry.track("method_renderer_mraid_custom_close_ignored")
            else -> logger.d("Unsupported MRAID feature: $feature")
        }
    }

    private fun denyOpen(reason: String) {
        logger.w("Denying mraid.open (reason=$reason)")
        // Every denial is tracked twice with the same reason: under the mraid.open metric and
        // under the shared renderer_click_blocked metric.
        rendererTelemetry.track("method_renderer_mraid_open_denied", reason)
        rendererTelemetry.track("renderer_click_blocked", reason)
    }

    private fun reject(metricName: String, action: String) {
        logger.w("Rejecting mraid.$action for a ${placementType.value} placement")
        rendererTelemetry.track(metricName, placementType.value)
        // JSONObject.quote turns both values into JavaScript string literals; e.g. close on an
        // inline ad runs fireError("close is not available for inline ads", "close").
        val message = JSONObject.quote("$action is not available for ${placementType.value} ads")
        webView.runJavaScript("mraid._internal.fireError($message, ${JSONObject.quote(action)})")
    }

    private fun pushIfReady(update: JSONObject) {
        if (_isCreativeReady.value) push(update)
    }

    private fun push(update: JSONObject) {
        // The JSONObject is inlined through its toString, a JSON object literal that the runtime
        // receives as its argument.
        webView.runJavaScript("mraid._internal.update($update)")
    }

    /** Screen, maximum and current size of the ad in dp; the ad is never resized, so default = current. */
    private fun sizes(): JSONObject {
        val metrics = applicationContext.resources.displayMetrics
        val density = metrics.density
        val location = IntArray(2).also { webView.getLocationOnScreen(it) }
        val root = webView.rootView
        // The root view's size is the maximum size; a root not yet laid out (width or height 0)
        // falls back to the display size in pixels.
        val maxWidth = if (root.width > 0) root.width else metrics.widthPixels
        val maxHeight = if (root.height > 0) root.height else metrics.heightPixels
        // The same object serves as both currentPosition and defaultPosition: the WebView's
        // on-screen location and size.
        val position = rectJson(location[0], location[1], webView.width, webView.height, density)
        return JSONObject()
            .put("screenSize", rectJson(0, 0, metrics.widthPixels, metrics.heightPixels, density))
            .put("maxSize", rectJson(0, 0, maxWidth, maxHeight, density))
            .put("currentPosition", position)
            .put("defaultPosition", position)
    }

    private fun ViewExposure.toJson(): JSONObject {
        val density = applicationContext.resources.displayMetrics.density
        // exposedPercentage passes through unchanged. A missing visible rectangle becomes JSON
        // null; otherwise it is converted to dp like the sizes.
        return JSONObject()
            .put("exposedPercentage", exposedPercentage.toDouble())
            .put("visibleRectangle", visibleRect?.let { rectJson(it.left, it.top, it.width(), it.height(), density) } ?: JSONObject.NULL)
    }

    /**
     * Pixels are divided by density and truncated toward zero; e.g. 1079 px at density 2.75 gives
     * 392 dp.
     */
    private fun rectJson(x: Int, y: Int, width: Int, height: Int, density: Float): JSONObject = JSONObject()
        .put("x", (x / density).toInt())
        .put("y", (y / density).toInt())
        .put("width", (width / density).toInt())
        .put("height", (height / density).toInt())
}
