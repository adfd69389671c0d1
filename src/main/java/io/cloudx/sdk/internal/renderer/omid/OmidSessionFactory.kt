/*
 * Builds OmidAdSession objects for MRAID HTML display and for VAST video, both measured over a
 * WebView. Each public method gets the shared partner from OmidManager and builds an
 * AdSessionContext. It then hands off to start, which creates the configuration, the session and
 * the event objects, registers the view and starts the session. Every OM SDK call runs inside
 * step, which turns an exception into a warning log, a telemetry metric and null. A null partner,
 * service script or step result at any stage ends the build with noSession, so callers get an
 * OmidAdSession instead of an exception from these calls.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.webkit.WebView
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.AdSessionConfiguration
import com.iab.omid.library.cloudxio.adsession.AdSessionContext
import com.iab.omid.library.cloudxio.adsession.CreativeType
import com.iab.omid.library.cloudxio.adsession.ImpressionType
import com.iab.omid.library.cloudxio.adsession.Owner
import com.iab.omid.library.cloudxio.adsession.VerificationScriptResource
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.vast.VastVerification
import java.net.URL

/**
 * Creates started OM SDK sessions. The SDK itself reports impressions (native impression owner),
 * so callers fire [OmidAdSession.fireImpression] when their impression rule is met. When a session
 * cannot be made (reported as it fails), the result is a session that measures nothing.
 */
internal object OmidSessionFactory {

    private val logger = CXLogger.forComponent("OmidSessionFactory")

    /** HTML display session (MRAID) over [webView], started and marked loaded. */
    fun htmlSession(
        webView: WebView,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        rendererTelemetry: RendererTelemetry,
    ): OmidAdSession {
        // A null partner was already reported by partnerOrNull, so nothing more is tracked on this
        // exit.
        val partner = omidManager.partnerOrNull(rendererTelemetry) ?: return noSession(rendererTelemetry)
        val context = step(rendererTelemetry, "method_renderer_omid_context_failed") {
            // The content URL is passed as null; the creative info travels as JSON custom
            // reference data.
            AdSessionContext.createHtmlAdSessionContext(partner, webView, null, creativeInfo.toCustomReferenceData())
        } ?: return noSession(rendererTelemetry)
        // Display uses Owner.NONE for media events and no MediaEvents. It is marked loaded at
        // once, since there is no skip offset to wait for, and markLoaded on a noSession result
        // does nothing.
        return start(context, CreativeType.HTML_DISPLAY, Owner.NONE, webView, rendererTelemetry, withMedia = false)
            .also { it.markLoaded() }
    }

    /**
     * Native video session over [webView] with the creative's [verifications]; needs the OM SDK
     * service script. Marked loaded later, once the skip offset is known.
     */
    fun videoSession(
        webView: WebView,
        verifications: List<VastVerification>,
        creativeInfo: OmidCreativeInfo,
        omidManager: OmidManager,
        rendererTelemetry: RendererTelemetry,
    ): OmidAdSession {
        // An empty list is only reported; the session is still built, with no verification
        // scripts.
        if (verifications.isEmpty()) rendererTelemetry.track("renderer_omid_video_no_verification")
        val partner = omidManager.partnerOrNull(rendererTelemetry) ?: return noSession(rendererTelemetry)
        // A native context needs the service script text. Without the bundled asset the video is
        // not measured, and this exit tracks no metric of its own.
        val serviceScript = omidManager.serviceScript ?: return noSession(rendererTelemetry)
        val context = step(rendererTelemetry, "method_renderer_omid_context_failed") {
            // The verifications are converted inside step, so one jsResourceUrl that makes URL
            // throw fails the whole context under the context metric, rather than dropping that
            // one verification.
            AdSessionContext.createNativeAdSessionContext(
                partner,
                serviceScript,
                verifications.map { it.toScriptResource() },
                null,
                creativeInfo.toCustomReferenceData(),
            )
        } ?: return noSession(rendererTelemetry)
        return start(context, CreativeType.VIDEO, Owner.NATIVE, webView, rendererTelemetry, withMedia = true)
    }

    /**
     * Parameters are used only when both vendor and verificationParameters are present. For
     * example, a vendor without parameters yields a resource built from the URL alone.
     */
    private fun VastVerification.toScriptResource(): VerificationScriptResource =
        if (vendor != null && verificationParameters != null) {
            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                vendor,
                URL(jsResourceUrl),
                verificationParameters,
            )
        } else {
            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(jsResourceUrl))
        }

    private fun start(
        context: AdSessionContext,
        creativeType: CreativeType,
        mediaEventsOwner: Owner,
        adView: WebView,
        rendererTelemetry: RendererTelemetry,
        withMedia: Boolean,
    ): OmidAdSession {
        val configuration = step(rendererTelemetry, "method_renderer_omid_configuration_failed") {
            // Impressions are owned by native code and counted from begin-to-render, while media
            // events belong to the owner passed in. The final false is the flag for isolating
            // verification scripts.
            AdSessionConfiguration.createAdSessionConfiguration(
                creativeType,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                mediaEventsOwner,
                false,
            )
        } ?: return noSession(rendererTelemetry)
        val adSession = step(rendererTelemetry, "method_renderer_omid_session_failed") {
            AdSession.createAdSession(configuration, context)
        } ?: return noSession(rendererTelemetry)
        // Ad and media events must be created before the session starts.
        val events = step(rendererTelemetry, "method_renderer_omid_ad_events_failed") {
            // Both event objects are made in one step, so a failure in either reports a single
            // metric and yields no session. Media events exist only when withMedia is true.
            Pair(AdEvents.createAdEvents(adSession), if (withMedia) MediaEvents.createMediaEvents(adSession) else null)
        } ?: return noSession(rendererTelemetry)
        // The block's value is the Unit from start(), which is non-null, so the elvis below runs
        // only when step caught an exception.
        step(rendererTelemetry, "method_renderer_omid_session_failed") {
            adSession.registerAdView(adView)
            adSession.start()
        } ?: return noSession(rendererTelemetry)
        // events.second is null for display sessions, so video calls on them do nothing.
        return OmidAdSession(adSession, events.first, events.second, rendererTelemetry)
    }

    private fun noSession(rendererTelemetry: RendererTelemetry) = OmidAdSession(null, null, null, rendererTelemetry)

    /**
     * Callers treat null as failure, so every block passed here must produce a non-null value;
     * each one in this object does.
     */
    private inline fun <T> step(rendererTelemetry: RendererTelemetry, failureMetric: String, block: () -> T): T? =
        try {
            block()
        } catch (e: Exception) {
            logger.w("OM SDK session setup failed ($failureMetric): $e")
            rendererTelemetry.track(failureMetric, domain = e::class.java.name)
            null
        }
}
