/*
 * Wraps one OM SDK measurement session so renderers can report display and video events through
 * plain method calls. Every public call runs its OM SDK work inside guarded. guarded drops the
 * call once the finished flag is set, and reports a failure under a metric named for the kind of
 * call: impression, ad events, session or media events. Video calls go through media first, which
 * leaves early when there are no media events. The OM SDK handles are nullable and called with ?.,
 * so a session built with nulls runs each block without effect. finish must come last, because
 * everything after it is skipped.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.view.View
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.ErrorType
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.cloudxio.adsession.media.InteractionType
import com.iab.omid.library.cloudxio.adsession.media.MediaEvents
import com.iab.omid.library.cloudxio.adsession.media.PlayerState
import com.iab.omid.library.cloudxio.adsession.media.Position
import com.iab.omid.library.cloudxio.adsession.media.VastProperties
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * One started OM SDK ad session with its ad events and, for video, media events; without a session
 * (OM SDK unavailable) every call does nothing. Every call is guarded: an OM SDK failure is logged
 * and reported, never thrown, so measurement cannot break the ad. After [finish] all calls are
 * ignored. Built by [OmidSessionFactory].
 */
internal class OmidAdSession(
    private val adSession: AdSession?,
    private val adEvents: AdEvents?,
    private val mediaEvents: MediaEvents?,
    private val rendererTelemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("OmidAdSession")
    /**
     * Set only by finish, after its own guarded call, so adSession.finish still runs; afterwards
     * guarded returns before any block, and a second finish does nothing.
     */
    private var finished = false

    /**
     * Impression failures get their own metric, separate from the ad-events metric that both
     * markLoaded forms use.
     */
    fun fireImpression() = guarded("method_renderer_omid_impression_fire_failure") { adEvents?.impressionOccurred() }

    /** Display ads: the creative has loaded. */
    fun markLoaded() = guarded("method_renderer_omid_ad_events_failed") { adEvents?.loaded() }

    /** Video ads: loaded, with the skip offset in seconds when skippable; always auto-played, standalone. */
    fun markLoaded(isSkippable: Boolean, skipOffsetSeconds: Float) = guarded("method_renderer_omid_ad_events_failed") {
        // Both branches pass true for auto-play and STANDALONE as position; only the skippable
        // form carries the offset. For example, a skippable ad with a 5 s offset passes 5.0f,
        // while a non-skippable ad ignores skipOffsetSeconds.
        adEvents?.loaded(
            if (isSkippable) {
                VastProperties.createVastPropertiesForSkippableMedia(skipOffsetSeconds, true, Position.STANDALONE)
            } else {
                VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
            },
        )
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) =
        guarded("method_renderer_omid_session_failed") { adSession?.addFriendlyObstruction(view, purpose, reason) }

    fun removeAllFriendlyObstructions() =
        guarded("method_renderer_omid_session_failed") { adSession?.removeAllFriendlyObstructions() }

    fun reportVideoError(message: String) =
        guarded("method_renderer_omid_session_failed") { adSession?.error(ErrorType.VIDEO, message) }

    fun finish() {
        guarded("method_renderer_omid_session_failed") { adSession?.finish() }
        // The flag is set after the guarded call, because setting it first would make guarded skip
        // adSession.finish. It is set even when finish threw, so later calls still stop.
        finished = true
    }

    /**
     * Each video method maps one player event to one MediaEvents call, and none checks playback
     * order. The OM SDK therefore sees events in exactly the order callers fire them.
     */
    fun videoStart(durationSec: Float, volume: Float) = media { start(durationSec, volume) }
    fun videoFirstQuartile() = media { firstQuartile() }
    fun videoMidpoint() = media { midpoint() }
    fun videoThirdQuartile() = media { thirdQuartile() }
    fun videoComplete() = media { complete() }
    fun videoPause() = media { pause() }
    fun videoResume() = media { resume() }
    fun videoSkipped() = media { skipped() }
    fun videoClick() = media { adUserInteraction(InteractionType.CLICK) }
    fun videoFullscreen() = media { playerStateChange(PlayerState.FULLSCREEN) }
    fun videoVolumeChange(volume: Float) = media { volumeChange(volume) }
    fun videoBufferStart() = media { bufferStart() }
    fun videoBufferFinish() = media { bufferFinish() }

    private inline fun media(crossinline call: MediaEvents.() -> Unit) {
        // The null check comes before guarded, so on display sessions, which have no media events,
        // these calls log and track nothing.
        val events = mediaEvents ?: return
        guarded("method_renderer_omid_media_events_failed") { events.call() }
    }

    /**
     * Only Exception is caught, so Errors still propagate. The telemetry domain is the exception's
     * class name, e.g. java.lang.IllegalStateException.
     */
    private inline fun guarded(failureMetric: String, call: () -> Unit) {
        if (finished) return
        try {
            call()
        } catch (e: Exception) {
            logger.w("OM SDK call failed: $e")
            rendererTelemetry.track(failureMetric, domain = e::class.java.name)
        }
    }
}
