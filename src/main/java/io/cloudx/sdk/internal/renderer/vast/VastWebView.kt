package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Color
import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.DEFAULT_BASE_URL
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.util.concurrent.CancellationException
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * WebView that plays a VAST video inside an HTML5 `<video>` element.
 *
 * Media requests are handled by a [VastMediaRequestHandler] backed by the
 * cache directory; media URLs are built with [mediaUrlFor]. Playback
 * messages from the page arrive through a [VastBridge] and are
 * **untrusted** — use them as UX hints only.
 */
internal class VastWebView(
    context: Context,
    rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : BaseWebView(context) {

  private val logger = CXLogger.forComponent("VastWebView")

  // Set true before super.destroy() so later runJavaScript calls are dropped.
  private var isDestroyed = false

  override val omidFlushDelayMs: Long = FULLSCREEN_OMID_FLUSH_DELAY_MS

  private val touchTracker = RendererTouchTracker(timeProvider)
  /**
   * When the renderer process dies, the client calls destroy() on this view.
   */
  private val webViewClientImpl = VastWebViewClient(
    logger = logger,
    mediaRequestHandler = VastMediaRequestHandler(
      cacheDir = File(context.cacheDir, "cloudx_vast"),
    ),
    destroyUnusableWebView = { destroy() },
    rendererTelemetry = rendererTelemetry,
    touchTracker = touchTracker,
    timeProvider = timeProvider,
  )

  val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded
  val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError
  val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

  fun isBridgeSupported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

  /** Registers [bridge] to receive messages posted by the VAST HTML page.
   * Returns false when the WebView lacks WEB_MESSAGE_LISTENER support. */
  fun registerBridge(bridge: VastBridge): Boolean {
    // No listener is registered in this case, so the bridge never receives messages.
    if (!isBridgeSupported()) {
      logger.e("WEB_MESSAGE_LISTENER unsupported; VAST playback events cannot reach the SDK")
      return false
    }
    // Listener arguments: (view, message, sourceOrigin, isMainFrame, replyProxy).
    WebViewCompat.addWebMessageListener(
      this,
      VastBridge.NAME,
      setOf(DEFAULT_BASE_URL),
    ) { _, message, _, isMainFrame, _ ->
      if (!isMainFrame) {
        // Only the top-level document may report playback events.
        logger.w("Ignoring VAST bridge message from subframe")
        return@addWebMessageListener
      }
      message.data?.let { bridge.postMessage(it) }
    }
    return true
  }

  /** Loads the VAST harness HTML on the main thread and suspends until the
   * page has loaded or an unrecoverable error was reported. */
  suspend fun loadVideoHtml(html: String): CXResult<Unit> =
    withContext(Dispatchers.Main) {
      // A throwing load call returns a failure at once and never starts the wait below.
      try {
        webViewClientImpl.markPageLoadStarted()
        loadDataWithDefaultBaseUrl(html)
      } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled caller stops instead of receiving a load failure
        // result.
        throw e
      } catch (e: Exception) {
        logger.e("Failed to load VAST harness HTML: $e")
        return@withContext toFailure(RendererError.LoadCallFailed("VastWebView", e).toCloudXError())
      }

      // Suspends until either the page loads or the client reports an unrecoverable error.
      // Whichever flag turns true first ends the wait.
      val loadResult = combine(isPageLoaded, hasUnrecoverableError, ::Pair)
        .first { (loaded, error) -> loaded || error }

      // Loaded wins when both flags are set in the same emission. On error with no recorded
      // lastLoadError, a generic UnrecoverableWebViewError is returned.
      if (loadResult.first) toSuccess(Unit)
      else toFailure(
        webViewClientImpl.lastLoadError.value
          ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
      )
    }

  /** Loads the end-card HTML into this WebView. */
  fun loadEndCardHtml(html: String) {
    // After destroy the end card is not loaded.
    if (isDestroyed) return
    webViewClientImpl.clearPageLoadTiming()
    loadDataWithDefaultBaseUrl(html)
  }

  // Navigation policy for the end card. The handler receives
  // (url, timestampMs) and returns whether the navigation is handled.
  fun setEndCardNavigationHandler(handler: ((url: String, timestampMs: Long) -> Boolean)?) {
    // A newly armed handler starts from a fresh touch history.
    if (handler != null) {
      touchTracker.reset()
    }
    webViewClientImpl.endCardNavigationHandler = handler
  }

  /**
   * The guard makes each call a no-op in the page when the harness object is absent, such as
   * before the harness loads or after the end card replaces it.
   */
  fun startVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.start()")
  fun pauseVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.pause()")
  fun resumeVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.resume()")
  /**
   * A Kotlin Boolean interpolates as the JavaScript literal true or false.
   */
  fun setVideoMuted(muted: Boolean) =
    runJavaScript("window.__cloudxVast && window.__cloudxVast.setMuted($muted)")

  init {
    // Hide all native scroll chrome.
    scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
    isHorizontalScrollBarEnabled = false
    isVerticalScrollBarEnabled = false

    with(settings) {
      @Suppress("SetJavaScriptEnabled")
      javaScriptEnabled = true
      javaScriptCanOpenWindowsAutomatically = false
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      setSupportZoom(false)
      // Autoplay video ads need the inline `<video>` to start without a
      // user gesture.
      mediaPlaybackRequiresUserGesture = false
    }
    // Record inbound touches so end-card navigation can be checked
    // against a recent user touch.
    installRendererTouchTracking(this, touchTracker)
    webViewClient = webViewClientImpl

    // The background stays black behind the video while it is hidden or letterboxed.
    setBackgroundColor(Color.BLACK)
    // Start hidden.
    visibility = View.GONE
  }

  // ---- internals ----------------------------------------------------------

  /** No-op once destroyed. */
  private fun runJavaScript(expression: String) {
    if (isDestroyed) return
    evaluateJavascript(expression, null)
  }

  override fun destroy() {
    // destroy() may run twice, from the renderer-process-gone callback and from the owner. The
    // second call returns here.
    if (isDestroyed) return
    isDestroyed = true
    super.destroy()
  }

  /**
   * Media URLs use the same origin that registerBridge allows for bridge messages.
   */
  companion object {
    const val TAG = "VastWebView"

    /** Path prefix of VAST media URLs. */
    const val MEDIA_PATH_PREFIX = "/cloudx-vast/"

    /** Constructs the media URL the WebView should load for a given cached file. */
    fun mediaUrlFor(file: File): String =
      "$DEFAULT_BASE_URL$MEDIA_PATH_PREFIX${file.name}"
  }
}
