/*
 * Renders an MRAID markup string as a banner inside an MraidWebView and reports its lifecycle to
 * an adapter listener. load checks the markup size, fetches the advertising ID on a main-thread
 * scope and loads the HTML. On success it hands the WebView to the listener and keeps watching for
 * later WebView failures. A viewability tracker on the same scope feeds viewability and exposure
 * into the MraidManager and fires the impression callbacks once. destroy records telemetry when no
 * load result was reported, then releases tracker, manager and WebView in that order before
 * cancelling the scope.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.view.View

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.MAX_ADM_SIZE_BYTES
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The default manager factory builds a manager on the same WebView and receives this banner's
 * listener. The default tracker factory builds the tracker from the WebView on the banner's scope.
 */
internal class MraidBidBanner(
    context: Context,
    placementType: MraidPlacementType,
    private val adm: String,
    private val adapterListener: CloudXAdViewAdapterListener,
    private val mraidWebView: MraidWebView,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val rendererTelemetry: RendererTelemetry,
    externalLinkHandler: ExternalLinkHandler,
    createMraidManager: (MraidManagerListener) -> MraidManager = { mraidListener ->
        MraidManager(
            context,
            mraidWebView,
            externalLinkHandler,
            mraidListener,
            placementType,
            rendererTelemetry = rendererTelemetry
        )
    },
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = mraidWebView::createViewabilityTracker,
) : CloudXAdViewAdapter() {

    // Makes a second destroy call return at once, and stops a post-load failure from being
    // reported after destroy.
    @Volatile
    private var destroyed = false

    // Set whenever load reports success or an error. It is read only by destroy, to decide whether
    // to track a leak metric.
    @Volatile
    private var terminalDelivered = false
    // Property initializers run in declaration order, so the scope exists before the tracker
    // receives it and before the init block launches work on it.
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("MraidBidBanner")
    private val mraidManager: MraidManager = createMraidManager(createMraidManagerListener())
    private val visibilityTracker = createVisibilityTracker(scope)

    init {
        scope.launch {
            // first() suspends only until the first qualified impression, so later emissions are
            // ignored and each callback below fires at most once per banner.
            visibilityTracker.qualifiedImpression.first()
            mraidWebView.fireOmidImpression()
            adapterListener.onAdDisplayed()
            adapterListener.onAdImpression()
        }
        // Every viewability and exposure change is forwarded to the manager until the scope's
        // children are cancelled.
        visibilityTracker.isViewable
            .onEach { mraidManager.updateViewability(it) }
            .launchIn(scope)
        visibilityTracker.exposure
            .onEach { mraidManager.updateExposure(it) }
            .launchIn(scope)
    }

    private fun createMraidManagerListener(): MraidManagerListener =
        object : MraidManagerListener {

            //MARK: - Display & Presentation

            override fun onMraidClose() {
                // No-op for banner mode
            }

            override fun onMraidOrientationProperties(
                allowOrientationChange: Boolean,
                forceOrientation: String
            ) {
                // Orientation properties are ignored for banners.
            }

            override fun onMraidContentError(
                mediaType: String,
                src: String,
                error: String
            ) {
                // Neither branch calls onAdError. Image assets are logged as optional, and any
                // other media type is only logged too, so the ad stays live.
                when (mediaType) {
                    "image", "image-source" -> {
                        logger.w("Banner MRAID optional asset failed to load ($mediaType): $src ($error)")
                    }

                    else -> {
                        logger.w("Banner MRAID reported content load failure without failing the ad ($mediaType): $src ($error)")
                    }
                }
            }

            //MARK: - User Interaction

            override fun onMraidOpenUrl(url: String) {
                // The URL is not used. Each open request counts as one click, separately from the
                // clickthroughEvent clicks collected in load.
                adapterListener.onAdClicked()
            }

            override fun onMraidReady() {
                // No-op: not needed in banner mode
            }
        }

    private fun observePostLoadError(): Job {
        return scope.launch {
            // Suspends until the flag first becomes true. Earlier false values are skipped.
            mraidWebView.hasUnrecoverableError.first { it }
            if (destroyed) return@launch

            // Uses the WebView's recorded load error when present, otherwise a generic
            // unrecoverable-WebView error.
            val error = mraidWebView.lastLoadError.value
                ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
            logger.w("MRAID banner WebView failed after load: ${error.formattedMessage}", error.cause)
            emitRendererFailure(rendererTelemetry, error, "renderer_render_failed", "post_load_failure")
            terminalDelivered = true
            adapterListener.onAdError(error)
        }
    }

    // @Synchronized together with the destroyed flag lets only one caller run the release.
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        if (!terminalDelivered) {
            rendererTelemetry.track("method_renderer_banner_leak")
        }
        // Each release step sits in its own finally, so the manager and the WebView are still
        // released if an earlier step throws. The order is always tracker, then manager, then
        // WebView.
        // Running work is cancelled, but the scope stays active so the release below can run.
        scope.coroutineContext.cancelChildren()
        // Release the tracker, manager and WebView, then cancel the scope itself.
        scope.launch {
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion {
            // Runs after the release coroutine finishes, even when a release step threw, so the
            // scope is cancelled in every case.
            scope.cancel()
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Counts UTF-8 bytes, not characters: a markup of 10 characters, one of them "é", counts
        // as 11 bytes.
        val creativeBytes = adm.toByteArray(Charsets.UTF_8).size
        // When the size is rejected, the message depends on the count: 0 bytes reports empty
        // markup, and any other rejected size reports the MAX_ADM_SIZE_BYTES limit.
        if (trackAdmSizeRejection(rendererTelemetry, creativeBytes)) {
            terminalDelivered = true
            adapterListener.onAdError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    if (creativeBytes == 0)
                        "MRAID banner adm is empty."
                    else
                        "MRAID banner adm exceeds $MAX_ADM_SIZE_BYTES bytes."
                )
            )
            return
        }
        // Collection starts before the HTML loads, so clicks raised during loading are also
        // forwarded.
        mraidWebView.clickthroughEvent.onEach { adapterListener.onAdClicked() }.launchIn(scope)
        scope.launch {
            // Suspends on the scope. If destroy cancels the children first, neither success nor
            // failure is reported.
            val advertisingIdData = advertisingIdProvider.getAdvertisingId()
            val advertisingId = advertisingIdData.advertisingId
            val isLimitAdTrackingEnabled = advertisingIdData.isLimitAdTrackingEnabled
            when (val result = mraidWebView.loadHtml(adm, advertisingId, isLimitAdTrackingEnabled)) {
                is CXResult.Success -> {
                    rendererTelemetry.track(
                        metricName = "renderer_creative_size_bytes",
                        value = creativeBytes.toLong()
                    )
                    terminalDelivered = true
                    adapterListener.onAdLoaded(mraidWebView)
                    // The WebView becomes visible only after the listener has received it.
                    mraidWebView.visibility = View.VISIBLE
                    // Keep observing after load. A WebView can still die or stop rendering after
                    // the first successful page load, and we need to surface that to the SDK.
                    observePostLoadError()
                }

                is CXResult.Failure -> {
                    logger.w("MRAID banner load failed: ${result.error.formattedMessage}", result.error.cause)
                    emitRendererFailure(rendererTelemetry, result.error, "renderer_load_failed", "initial_load_failure")
                    terminalDelivered = true
                    adapterListener.onAdError(result.error)
                }
            }
        }
    }

    companion object {
        private const val TAG = "MraidBidBanner"
        private val logger = CXLogger.forComponent(TAG)
    }
}
