/*
 * Hosts an MRAID ad in a WebView and loads its markup with an MRAID JavaScript runtime installed
 * as a document-start script. loadHtml installs that runtime, wraps the markup and passes it
 * through the OMID controller before loading it. It then suspends until the MraidWebViewClient
 * reports either a finished page or an unrecoverable error. Page-load flags, click-through events
 * and errors come from that client and are exposed unchanged, and all OMID work goes through
 * MraidOmidController. destroy runs its teardown once, and runJavaScript does nothing after it.
 */
package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.DEFAULT_BASE_URL
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.CancellationException

/**
 * MRAID-specific WebView implementation extending BaseWebView.
 *
 * Configures WebView with MRAID requirements:
 * - JavaScript enabled
 * - DOM storage enabled
 * - No zoom/scrolling
 * - Hidden by default (shown after successful load)
 */
internal class MraidWebView(
    context: Context,
    private val placementType: MraidPlacementType,
    externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker = RendererTouchTracker(),
    private val mraidJavaScriptBuilder: MraidJavaScriptBuilder =
        MraidJavaScriptBuilder(context),
    rendererTelemetry: RendererTelemetry,
    omidCreativeInfo: OmidCreativeInfo,
) : BaseWebView(context) {

    companion object {
        const val TAG = "MraidWebView"
    }

    private val logger = CXLogger.forComponent(TAG)
    /**
     * Gets the creative info and the shared OmidManager instance; OMID calls in this class
     * (obstructions, page finished, impression, finish) go through this controller.
     */
    private val omid = MraidOmidController(
        omidCreativeInfo,
        OmidManager.instance(context),
        OmidSessionFactory,
        rendererTelemetry,
    )

    /**
     * The client is handed a callback that calls destroy() on this view, so the client can tear
     * the view down itself.
     */
    private val webViewClientImpl = MraidWebViewClient(
        logger,
        externalLinkHandler,
        touchTracker,
        { destroy() },
        rendererTelemetry,
    )

    /**
     * Kept so destroy can remove the injected runtime; it stays null until loadHtml installs the
     * runtime, and again if installation fails.
     */
    private var documentStartScriptHandle: ScriptHandler? = null

    /**
     * These are the client's own state objects, assigned by reference, so observers see the same
     * values loadHtml waits on.
     */
    val isPageLoaded = webViewClientImpl.isPageLoaded
    val clickthroughEvent = webViewClientImpl.clickthroughEvent

    val hasUnrecoverableError = webViewClientImpl.hasUnrecoverableError

    val lastLoadError = webViewClientImpl.lastLoadError

    /**
     * Set once by destroy; destroy and runJavaScript check it to become no-ops afterwards.
     */
    private var isDestroyed = false

    // Interstitials get a longer OMID flush delay than other placements.
    override val omidFlushDelayMs: Long =
        if (placementType == MraidPlacementType.INTERSTITIAL) FULLSCREEN_OMID_FLUSH_DELAY_MS else DEFAULT_OMID_FLUSH_DELAY_MS

    init {
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        settings.apply {
            setSupportZoom(false)

            @SuppressLint("SetJavaScriptEnabled")
            javaScriptEnabled = true

            // Creative scripts cannot open windows, file and content URIs are not readable, and
            // media may play without a user gesture.
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
        }

        // Transparent so that whatever sits behind the view shows through areas the creative
        // leaves empty.
        setBackgroundColor(Color.TRANSPARENT)

        // Feeds touchTracker, which the client also holds and which wasTouched and
        // millisSinceLastTouch read.
        installRendererTouchTracking(this, touchTracker)
        setWebViewClient(webViewClientImpl)

        // Nothing in this class sets the visibility again, so the view stays hidden until outside
        // code shows it.
        visibility = View.GONE
    }

    /**
     * Installs the MRAID runtime as a document-start script and returns its handle,
     * or `null` if the device doesn't support `DOCUMENT_START_SCRIPT` or installation fails.
     */
    private fun installMraidRuntime(
        deviceId: String,
        lmtEnabled: Boolean,
    ): ScriptHandler? {
        // Without this feature the runtime could not run before the creative's own scripts.
        // Returning null here makes loadHtml fail with DocumentStartScriptUnsupported.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            logger.e(
                "DOCUMENT_START_SCRIPT unsupported; " +
                    "MRAID renderer requires document-start injection",
            )
            return null
        }
        logger.d("Installing MRAID runtime with document-start script injection")
        return try {
            // The script is injected only into pages whose origin matches DEFAULT_BASE_URL.
            WebViewCompat.addDocumentStartJavaScript(
                this,
                mraidJavaScriptBuilder.build(placementType, true, deviceId, lmtEnabled),
                setOf(DEFAULT_BASE_URL),
            )
        } catch (e: Exception) {
            logger.e("Failed to install MRAID document-start script", e)
            // An install exception gives the same null as an unsupported device, so loadHtml
            // reports both cases the same way.
            null
        }
    }

    /**
     * Registers an OMID friendly obstruction.
     */
    fun addOmidFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD,
        reason: String = "SDK close button HTML",
    ) {
        omid.addFriendlyObstruction(view, purpose, reason)
    }

    override fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        // Runtime removal and OMID finish happen before the base view is destroyed, while the
        // WebView still exists.
        documentStartScriptHandle?.remove()
        omid.finish()
        super.destroy()
    }

    /**
     * Records the OMID impression for this MRAID ad.
     */
    fun fireOmidImpression() {
        omid.fireImpression()
    }

    suspend fun loadHtml(html: String, advertisingId: String, lat: Boolean): CXResult<Unit> = coroutineScope {
        // WebView calls must run on the main thread, so every step, including the wait below, runs
        // on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            documentStartScriptHandle = installMraidRuntime(advertisingId, lat)
            if (documentStartScriptHandle == null) {
                return@withContext RendererError.DocumentStartScriptUnsupported(TAG).toCloudXError().toFailure()
            }

            // Prepare HTML and inject OM SDK
            try {
                val document = wrapMarkupAsHtmlDocument(html)
                // Called before loading, so that the client's load flags reflect this load.
                webViewClientImpl.markPageLoadStarted()
                loadDataWithDefaultBaseUrl(omid.injectInto(document))
            } catch (e: CancellationException) {
                // Propagate cancellation to avoid breaking coroutine cancellation
                throw e
            } catch (e: Exception) {
                logger.e("Failed to load HTML: $e")
                return@withContext RendererError.LoadCallFailed(TAG, e).toCloudXError().toFailure()
            }

            // Wait for page load success or failure
            val isLoaded = combine(
                webViewClientImpl.isPageLoaded,
                webViewClientImpl.hasUnrecoverableError,
            ) { isPageLoaded, hasError -> isPageLoaded to hasError }
                .first { (isPageLoaded, hasError) -> isPageLoaded || hasError }

            if (isLoaded.first) {
                // Start OMID view-export only on successful page load
                omid.onPageFinished(this@MraidWebView)
                Unit.toSuccess()
            } else {
                // The client's recorded error is used when present; otherwise a generic
                // UnrecoverableWebViewError is returned.
                val lastError = webViewClientImpl.lastLoadError.value
                (lastError ?: RendererError.UnrecoverableWebViewError(TAG).toCloudXError()).toFailure()
            }
        }
    }

    /** Milliseconds since the last interaction with this WebView, or null if never touched. */
    fun millisSinceLastTouch(): Long? = touchTracker.millisSinceLastTouch()

    /**
     * Threads [bridge] into the MRAID JS runtime via
     * `addWebMessageListener(CloudXMRAIDBridge, origins)`.
     */
    fun registerBridge(bridge: MraidBridge) {
        // Listens under MraidBridge.NAME for pages from the DEFAULT_BASE_URL origin. Main-frame
        // messages with non-null data are forwarded to bridge.postMessage.
        WebViewCompat.addWebMessageListener(
            this,
            MraidBridge.NAME,
            setOf(DEFAULT_BASE_URL),
        ) { _, message, _, isMainFrame, _ ->
            // Drop messages from any subframe before they reach bridge.postMessage.
            if (!isMainFrame) {
                logger.w("Ignoring MRAID bridge message from subframe")
                return@addWebMessageListener
            }
            message.data?.let { bridge.postMessage(it) }
        }
    }

    /** Executes [js] only if not destroyed — prevents calls after [destroy]. */
    fun runJavaScript(js: String) {
        if (isDestroyed) return
        // The result callback is null, so any value the script returns is discarded.
        evaluateJavascript(js, null)
    }

    /**
     * Delegates to touchTracker, which is fed by the touch tracking installed in init.
     */
    fun wasTouched(): Boolean = touchTracker.wasTouched()
}
