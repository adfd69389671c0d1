package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * Owns the VAST tracking-event lifecycle for one playing ad. It turns player callbacks
 * (start, pause, progress, end, error, volume/mute) into:
 *
 *  - tracking pings fired through [eventTracker];
 *  - OMID signals on [omidSession] and renderer telemetry;
 *  - [Listener] callbacks for the renderer.
 */
internal class VastPlaybackCoordinator(
    private val vastAd: VastAd,
    private val assetUri: String,
    muted: Boolean,
    private val eventTracker: VastEventTracker,
    private val rendererTelemetry: RendererTelemetry,
    private val listener: Listener,
    initialDuration: Duration? = null,
) : VastBridgeHandler {

    interface Listener {
        fun onPlaybackStarted()
        fun onPlaybackPositionChanged(position: Duration, duration: Duration)
        fun onPlaybackPaused()
        fun onPlaybackResumed()
        fun onPlaybackCompleted()
        fun onDurationKnown(duration: Duration)
        fun onPlaybackError(code: Int?, message: String)
    }

    private val playheadTracker = VastPlayheadTracker { quartileEvent ->
        fireQuartile(quartileEvent)
    }

    /**
     * This stays 1 or 0 until the first volume report replaces it.
     */
    private var currentVolume: Float = if (muted) 0f else 1f

    private var started = false

    /** Native pause currently in effect (so a double `onPause` does not double-fire). */
    private var pausedByNative = false
    private var completed = false
    private var errored = false
    private var skipped = false
    private var closeFired = false

    /** Last observed muted state; null until first volume report. Used to fire Mute/Unmute on the edge. */
    private var lastEffectiveMuted: Boolean? = null

    /** Indices into `linear.progressEvents` whose trackers have already fired. */
    private val firedProgressIndices = mutableSetOf<Int>()

    /** OMID session that receives playback signals alongside the tracker pings, if any. */
    var omidSession: OmidAdSession? = null

    /** Total media duration; replaced once the player reports a finite one. */
    var duration: Duration = initialDuration ?: vastAd.linear.duration ?: Duration.ZERO
        private set

    val position: Duration get() = playheadTracker.position

    /** Fires the impression and viewable-impression pings plus `creativeView`. */
    fun fireImpression() {
        // Each ping gets macros built from the current furthest playhead.
        eventTracker.fireImpressions(vastAd.impressionUrls, macros())
        eventTracker.fireViewableImpressions(vastAd.viewableImpressionUrls, macros())
        fire(VastTrackingEvent.CREATIVE_VIEW)
    }

    /** Fires every progress tracker whose offset has been reached. */
    private fun fireDueProgressEvents(position: Duration, duration: Duration) {
        val progress = vastAd.linear.progressEvents
        if (progress.isEmpty()) return
        // Entries are tracked by index, so each fires at most once, and two entries with the same
        // offset both fire.
        progress.forEachIndexed { index, event ->
            if (index in firedProgressIndices) return@forEachIndexed
            val offset = toDuration(event.offset, duration)
            if (offset != null && position >= offset) {
                firedProgressIndices.add(index)
                eventTracker.fireProgress(event.urls, macros())
            }
        }
    }

    private fun fireQuartile(event: VastTrackingEvent) {
        fire(event)
        when (event) {
            VastTrackingEvent.FIRST_QUARTILE -> {
                omidSession?.videoFirstQuartile()
                rendererTelemetry.track("renderer_video_first_quartile")
            }
            VastTrackingEvent.MIDPOINT -> {
                omidSession?.videoMidpoint()
                rendererTelemetry.track("renderer_video_midpoint")
            }
            VastTrackingEvent.THIRD_QUARTILE -> {
                omidSession?.videoThirdQuartile()
                rendererTelemetry.track("renderer_video_third_quartile")
            }
            else -> Unit
        }
    }

    private fun fire(event: VastTrackingEvent) {
        val urls = vastAd.linear.trackingEvents[event] ?: return
        eventTracker.fireTrackingEvent(event, urls, macros())
    }

    private fun macros(): VastMacroValues = VastMacroValues(
        playheadTracker.position,
        assetUri,
    )

    /**
     * A percent offset needs a finite, positive duration. Otherwise it returns null and the entry
     * waits for a later update. For example, 25% of 40s gives 10s.
     */
    private fun toDuration(offset: VastSkipOffset, duration: Duration): Duration? = when (offset) {
        is VastSkipOffset.Time -> offset.offset
        is VastSkipOffset.Percent -> if (duration.isFinite() && duration.isPositive()) duration * (offset.percent / 100.0) else null
    }

    /** Fires the click trackers and the OMID click signal. */
    fun fireClickTrackings() {
        eventTracker.fireClickTrackings(vastAd.linear.clickTrackingUrls, macros())
        omidSession?.videoClick()
    }

    /** Fires `closeLinear`, at most once. */
    fun fireClose() {
        // This is independent of skip and complete, so it can follow either.
        if (closeFired) return
        closeFired = true
        fire(VastTrackingEvent.CLOSE_LINEAR)
    }

    /** User-initiated skip. Fires `skip`, at most once. */
    fun fireSkip() {
        if (skipped) return
        skipped = true
        fire(VastTrackingEvent.SKIP)
        omidSession?.videoSkipped()
        rendererTelemetry.track("renderer_video_skip")
    }

    override fun onPlaying() {
        // Repeated playing callbacks after start fire nothing unless a native pause is in effect.
        if (!started) {
            started = true
            fire(VastTrackingEvent.START)
            // The duration is sent in seconds and is zero if still unknown.
            omidSession?.videoStart(
                duration.toDouble(DurationUnit.SECONDS).toFloat(),
                currentVolume,
            )
            omidSession?.videoFullscreen()
            rendererTelemetry.track("renderer_video_start")
            listener.onPlaybackStarted()
        } else if (pausedByNative) {
            // `resume` only follows a native pause.
            pausedByNative = false
            fire(VastTrackingEvent.RESUME)
            omidSession?.videoResume()
            listener.onPlaybackResumed()
        }
    }

    override fun onPause() {
        // Pause is ignored before start, after completion, and while already paused, so it never
        // fires twice in a row.
        if (!started || pausedByNative || completed) return
        pausedByNative = true
        fire(VastTrackingEvent.PAUSE)
        omidSession?.videoPause()
        listener.onPlaybackPaused()
    }

    override fun onEnded() {
        if (completed) return
        completed = true
        fire(VastTrackingEvent.COMPLETE)
        omidSession?.videoComplete()
        rendererTelemetry.track("renderer_video_complete")
        listener.onPlaybackCompleted()
    }

    /**
     * The playhead is updated first, so quartile and progress pings fired during this call carry
     * the new position in their macros.
     */
    override fun onTimeUpdate(position: Duration, duration: Duration) {
        playheadTracker.onTimeUpdate(position, duration)
        // A non-finite reported duration falls back to the stored one. While the duration is zero,
        // percent offsets wait for a later update.
        val effectiveDuration = if (duration.isFinite()) duration else this.duration
        fireDueProgressEvents(position, effectiveDuration)
        listener.onPlaybackPositionChanged(position = position, duration = effectiveDuration)
    }

    override fun onDurationKnown(duration: Duration) {
        // Non-finite durations are ignored, so the stored duration keeps the last finite value.
        if (duration.isFinite()) {
            this.duration = duration
            listener.onDurationKnown(duration)
        }
    }

    override fun onVolumeChange(volume: Double, muted: Boolean) {
        // Zero volume counts as muted even when the muted flag is false.
        val effectiveMuted = muted || volume <= 0.0
        currentVolume = if (effectiveMuted) 0f else volume.toFloat()
        // Before start, the volume reaches OMID only through videoStart.
        if (started) omidSession?.videoVolumeChange(currentVolume)
        val previous = lastEffectiveMuted
        lastEffectiveMuted = effectiveMuted
        // Mute and unmute fire only on a change. The first report just sets the baseline, even if
        // it differs from the constructor's muted flag.
        if (previous != null && previous != effectiveMuted) {
            fire(if (effectiveMuted) VastTrackingEvent.MUTE else VastTrackingEvent.UNMUTE)
        }
    }

    override fun onBufferingStart() {
        // Only stalls after playback has started are reported to OMID.
        if (started && !omidBufferOpen) {
            omidBufferOpen = true
            omidSession?.videoBufferStart()
        }
    }

    override fun onBufferingFinish() {
        // A finish with no open start is dropped, so OMID only sees matched pairs.
        if (omidBufferOpen) {
            omidBufferOpen = false
            omidSession?.videoBufferFinish()
        }
    }

    /** Pairs [onBufferingStart] with its [onBufferingFinish]. */
    private var omidBufferOpen = false

    override fun onVideoError(code: Int?, message: String) {
        // Only the first error fires the pings, telemetry and listener. Later errors are ignored.
        if (errored) return
        errored = true
        // VAST error 405: problem displaying the media file.
        eventTracker.fireError(vastAd.errorUrls, 405, assetUri)
        omidSession?.reportVideoError(message)
        rendererTelemetry.track(
            metricName = "renderer_video_error",
            domain = MEDIA_ERROR_DOMAIN,
            errorCode = code,
        )
        listener.onPlaybackError(code, message)
    }

    /**
     * Records a `renderer_vast_unfired_event` telemetry row for each always-due event
     * the creative declared trackers for but whose tracker was never requested.
     */
    fun reportUnfiredEvents() {
        for ((event, urls) in vastAd.linear.trackingEvents) {
            // Events not in ALWAYS_DUE_EVENTS, events without URLs, and events already requested
            // under their xmlName are skipped.
            if (event !in ALWAYS_DUE_EVENTS || urls.isEmpty() || eventTracker.wasRequested(event.xmlName)) continue
            rendererTelemetry.track("renderer_vast_unfired_event", reason = event.xmlName)
        }
    }

    private companion object {
        /** Events checked by [reportUnfiredEvents]. */
        val ALWAYS_DUE_EVENTS = setOf(
            VastTrackingEvent.START,
            VastTrackingEvent.FIRST_QUARTILE,
            VastTrackingEvent.MIDPOINT,
            VastTrackingEvent.THIRD_QUARTILE,
            VastTrackingEvent.COMPLETE,
            VastTrackingEvent.CREATIVE_VIEW,
        )

        const val MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"
    }
}
