/*
 * Renders a fullscreen VAST video ad. load() runs a timed pipeline that resolves the markup
 * (following wrappers) and picks a media file for the screen size and bitrate. The pipeline then
 * downloads and probes that file and wires a playback coordinator, a bridge, the HTML harness and
 * an OMID session into the WebView. show() hands a presentation to the presenter while a separate
 * job waits on the viewable-impression gate before firing impressions. Playback callbacks drive
 * the uiState flow and, on completion, skip or escape-hatch timeout, the end-card sequence, while
 * phase and terminalReported decide which single terminal callback the listener gets. destroy()
 * cancels running work, then tears down trackers, OMID, the WebView and the cached file in order.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.media.MediaMetadataRetriever
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.renderer.resolveCloseButtonDelay
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.trackWebViewClick
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Fullscreen VAST renderer: resolves the VAST markup, downloads the selected media file, plays it
 * in [vastWebView] and shows it through [presenter], followed by the creative's end cards.
 */
internal class VastFullscreenAd(
  private val context: Context,
  private val adm: String,
  internal val vastWebView: VastWebView,
  config: PlayerConfig?,
  private val isRewarded: Boolean,
  omidCreativeInfo: OmidCreativeInfo,
  override val listener: FullscreenAd.Listener,
  private val rendererTelemetry: RendererTelemetry,
  private val timeProviderService: TimeProviderService = TimeProviderService(),
  private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context),
  private val resolver: VastWrapperResolver = VastWrapperResolver(
    VastParser(),
    CloudXHttpClient.instance(context),
  ),
  private val mediaCache: VastMediaCache = VastMediaCache.forContext(context),
  private val downloader: VastMediaDownloader = VastMediaDownloader(
    mediaCache,
    CloudXHttpClient.instance(context),
  ),
  createEventTracker: (CoroutineScope) -> VastEventTracker = { trackerScope ->
    VastEventTracker(CloudXHttpClient.instance(context), trackerScope, rendererTelemetry)
  },
  createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker =
    visibilityTrackerFactory(vastWebView),
  private val buildHarnessHtml: (String, Boolean) -> String = { mediaSrc, muted ->
    VastVideoHtml.build(context, mediaSrc, muted)
  },
  private val createBridge: (VastBridgeHandler) -> VastBridge = { handler ->
    VastBridge(handler, rendererTelemetry = rendererTelemetry)
  },
  private val createOmidSession: (List<VastVerification>) -> OmidAdSession = { verifications ->
    OmidSessionFactory.videoSession(
      vastWebView,
      verifications,
      omidCreativeInfo,
      OmidManager.instance(context),
      rendererTelemetry,
    )
  },
  private val probeMediaDurationSeconds: (File) -> Double? = { file ->
    val retriever = MediaMetadataRetriever()
    try {
      // Any failure to open or read the file falls through to the catch and yields null, so the
      // duration is treated as unknown.
      retriever.setDataSource(file.absolutePath)
      // The metadata duration is in milliseconds: "15500" becomes 15.5 seconds, while a missing,
      // non-numeric or zero value yields null.
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toLongOrNull()
        ?.let { millis -> millis / 1000.0 }
        ?.takeIf { seconds -> seconds > 0.0 }
    } catch (ignored: Exception) {
      null
    } finally {
      // release runs in its own try so that an exception thrown there cannot replace the value
      // already computed above.
      try {
        retriever.release()
      } catch (ignored: Exception) {
      }
    }
  },
  private val presenter: VastPresenter = vastAdActivityPresenter(VastAdActivity.Companion),
  private val dismissContainer: () -> Boolean = vastAdActivityDismissal(VastAdActivity.Companion),
  private val screenWidthPx: Int = context.resources.displayMetrics.widthPixels,
  private val screenHeightPx: Int = context.resources.displayMetrics.heightPixels,
  private val mediaTargetBitrateKbps: Int? = null,
  impressionDwell: Duration = VIEWABLE_IMPRESSION_DWELL,
  private val ioDispatcher: CoroutineDispatcher = ThreadUtils.ioDispatcher,
) : FullscreenAd {

  // All coroutines of this ad run in this main-immediate scope, including the tracker work created
  // in init. destroy() cancels its children first and the scope itself last.
  private val scope = ThreadUtils.createMainImmediateScope("VastFullscreenAd")

  // This is the close-button delay for end cards; when it is not positive, the close button shows
  // as soon as a card appears.
  private val closeButtonDelay: Duration = resolveCloseButtonDelay(config?.closeDelay)

  /** `player.skip_delay` if configured, else zero. */
  private val playerSkipDelay: Duration = config?.skipDelay ?: ZERO

  /** `player.muted` per-ad override; absent → unmuted. */
  private val mutedByDefault: Boolean = config?.mutedByDefault ?: false

  /** `player.cta_text` per-ad override; absent → [DEFAULT_CTA_TEXT]. */
  private val configuredCtaText: String? = config?.ctaText

  /** `player.orientation` per-ad override, handed to the presentation. */
  private val orientation: String? = config?.orientation

  /** Optional double end card configuration. */
  private val decConfig: DoubleEndCardConfig? = config?.decConfig

  // The playback coordinator exists only after the pipeline has selected the media file.
  internal var coordinator: VastPlaybackCoordinator? = null
  // The event and visibility trackers are built in init from the factories and bound to scope, so
  // they stop when it is cancelled.
  private val eventTracker: VastEventTracker
  internal val visibilityTracker: ViewabilityTracker
  internal val impressionGate: VastViewableImpressionGate
  // The session is created only after the harness HTML loads successfully; until then every OMID
  // call is skipped through the null check.
  private var omidSession: OmidAdSession? = null

  // Coroutines and callbacks check this flag to stop work after destroy(); once set, it is never
  // cleared.
  @Volatile private var destroyed = false

  // This is the uptime at which the ad became visible, and time-to-first-frame is measured from
  // it.
  private var visibleAtMillis: Long? = null
  // destroy() reads this flag to report a close that came after the ad was shown but before the
  // impression.
  @Volatile private var impressionFired = false

  // `terminalReported` gates every terminal notification (first wins); `videoCompleted`
  // stops escape-hatch scheduling after completion.
  private var terminalReported = false
  internal var videoCompleted = false

  // Each of these timers is cancelled before it is replaced, so at most one escape hatch and one
  // end-card close timer are pending at a time.
  private var escapeHatchJob: Job? = null
  private var impressionJob: Job? = null
  private var endCardCloseJob: Job? = null
  // This is set once end cards begin, even when there are none. It then blocks skip, countdown
  // updates, escape-hatch scheduling and a second completion.
  private var endCardsPresented = false
  // This is set on completion or when a rewarded ad reaches its policy skip offset; a dismissal
  // reports onComplete only when it is true.
  private var rewardEligible = false

  private var ttffReported = false

  private var endCardController: VastEndCardController? = null
  // Index of the end card on screen; -1 means no card has been shown yet.
  private var endCardIndex = -1

  // These are filled by loadPipeline. assetUri feeds the macro values of click and creativeView
  // trackers and of error beacons.
  private var resolvedAd: VastResolvedAd? = null
  private var downloadedFile: File? = null
  private var assetUri: String? = null

  // The presentation collects this state. Playback callbacks write it by copying the current
  // value, while end-card steps replace it outright.
  internal val uiState = MutableStateFlow(VastContainerUiState())
  // loadPipeline sets this reason when no usable media file is found, and load() passes it to the
  // failure telemetry; each pipeline run resets it.
  private var mediaReasonOverride: String? = null

  private var certControlSurface: CXDebugConfig.VastCertControlSurface? = null

  /** Initialised from [mutedByDefault]. */
  internal var certMuted: Boolean = mutedByDefault

  private val logger = CXLogger.forComponent(TAG)

  // The property initialisers above run before this block, so scope already exists when the
  // factories receive it.
  init {
    eventTracker = createEventTracker(scope)
    visibilityTracker = createVisibilityTracker(scope)
    impressionGate = VastViewableImpressionGate(impressionDwell)
  }

  // The phase moves LOADING → PRESENTING in show(), → VISIBLE on the first visibility callback,
  // and → ERRORED on a post-load failure while visible.
  @Volatile private var phase = Phase.LOADING
  // ERRORED is entered only from VISIBLE, so both phases mean the ad reached the screen.
  private val wasShown: Boolean get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

  override fun load() {
    // An empty or oversize `adm` fails before any pipeline work.
    val admByteLength = adm.toByteArray(Charsets.UTF_8).size
    // trackAdmSizeRejection decides whether to reject the markup. A zero-byte markup is then
    // reported as empty_vast and anything else as oversize_adm, both under VAST code 100.
    if (trackAdmSizeRejection(rendererTelemetry, admByteLength)) {
      trackVastFailure(100, malformedReason = if (admByteLength == 0) "empty_vast" else "oversize_adm")
      listener.onLoadError()
      return
    }
    // Without bridge support the harness cannot report back, so the load fails before any network
    // work starts.
    if (!vastWebView.isBridgeSupported()) {
      logger.e("load fail: BRIDGE_UNSUPPORTED (isBridgeSupported=false)")
      rendererTelemetry.track("renderer_load_failed", "bridge_unsupported")
      listener.onLoadError()
      return
    }
    // The pipeline starts on the main-immediate scope; its file and connection lookups switch to
    // ioDispatcher inside it.
    scope.launch {
      // A null result means the pipeline did not finish within LOAD_TIMEOUT.
      val result = withTimeoutOrNull(LOAD_TIMEOUT) { loadPipeline() }
      when {
        result == null -> {
          logger.e("load fail: LOAD_TIMEOUT after $LOAD_TIMEOUT")
          rendererTelemetry.track("renderer_load_failed", "loading_indicator_timeout")
          listener.onLoadError()
        }

        // On success, the markup size in UTF-8 bytes is tracked before onLoad.
        result is CXResult.Success -> {
          rendererTelemetry.track(
            "renderer_creative_size_bytes",
            value = admByteLength.toLong(),
          )
          listener.onLoad()
          // Watch for the WebView dying after a successful load.
          observePostLoadError()
        }

        else -> {
          // Errors that map to a VAST code are tracked under the VAST domain and given parse or
          // media reasons; other errors go through the generic renderer failure. Every non-success
          // path ends in onLoadError.
          if (result is CXResult.Failure) {
            logger.e("load fail (pipeline): error=${result.error} vastCode=${result.error.toVastErrorCode()}")
            result.error.toVastErrorCode()
              ?.also { vastCode ->
                rendererTelemetry.track(
                  "renderer_load_failed",
                  "initial_load_failure",
                  VAST_ERROR_DOMAIN,
                  vastCode,
                )
                // The override lets an unusable media URL be reported as invalid_media_url instead
                // of the generic no_supported_media reason for 403.
                trackVastFailure(vastCode, mediaReason = mediaReasonOverride)
              }
              ?: emitRendererFailure(
                rendererTelemetry,
                result.error,
                "renderer_load_failed",
                "initial_load_failure",
              )
          }
          listener.onLoadError()
        }
      }
    }
  }

  override fun show() {
    // The phase is set before anything else so that onAdVisible accepts the first visibility
    // callback from the presentation.
    phase = Phase.PRESENTING
    registerCertControlSurface()

    // The impression fires once the viewable-impression gate qualifies; it is started before
    // the presentation so no visibility change is missed.
    impressionJob = scope.launch {
      // The feeder is a child of the impression job, so cancelling that job also stops the feeder.
      val feeder = launch {
        visibilityFeeder()
      }
      // This suspends until the gate qualifies. Besides visibility, the gate receives playback
      // progress and completion from the coordinator listener.
      impressionGate.qualified.first()
      feeder.cancel()
      impressionFired = true
      // The coordinator, OMID and the app listener each get the impression once, since this job
      // passes first() only once.
      coordinator?.fireImpression()
      omidSession?.fireImpression()
      listener.onImpression()
    }
    scope.launch {
      val terminal = try {
        // present suspends for the lifetime of the presentation. A normal return counts as a
        // dismissal, and any throw other than cancellation counts as a failure.
        presenter.present(context, buildPresentation())
        PresentationTerminalEvent.DISMISSED
      } catch (cancelled: CancellationException) {
        impressionJob?.cancel()
        throw cancelled
      } catch (_: Throwable) {
        PresentationTerminalEvent.FAILED
      }
      // Once the container is gone, the impression can no longer qualify.
      impressionJob?.cancel()
      handlePresentationTerminalEvent(terminal)
    }
  }

  private fun registerCertControlSurface() {}

  // Terminal outcome of the presentation, delivered at most once: a dismissal while visible
  // reports completion (when the reward was earned) and hide; anything else is a failure.
  private fun handlePresentationTerminalEvent(terminal: PresentationTerminalEvent) {
    // After destroy no terminal callback is sent.
    if (destroyed) return
    deliverTerminalOnce {
      when {
        // An ERRORED ad was already on screen, so its end is reported as a hide whatever the
        // terminal event.
        phase == Phase.ERRORED -> listener.onHide()
        terminal == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE -> {
          // A rewarded ad dismissed before the reward was earned is tracked as a forfeit, but it
          // still gets onHide.
          if (rewardEligible) {
            listener.onComplete()
          } else if (isRewarded) {
            rendererTelemetry.track("fullscreen_reward_forfeit")
          }
          listener.onHide()
        }
        else -> {
          // This branch covers a presentation that failed, or one dismissed while still PRESENTING
          // because it never became visible.
          rendererTelemetry.track("renderer_render_failed", "presentation_failure")
          deliverPhaseFailure()
        }
      }
    }
  }

  // Phase-appropriate terminal failure: load error, show error, or hide once anything was visible.
  private fun deliverPhaseFailure() {
    when (phase) {
      Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
      Phase.LOADING -> listener.onLoadError()
      Phase.PRESENTING -> listener.onShowError()
    }
  }

  // CTA text is set only when the linear creative has a click-through URL; otherwise it is null
  // and no CTA appears.
  private fun buildPresentation() = VastPresentation(
    webView = vastWebView,
    ctaText = resolvedAd?.ad?.linear?.clickThroughUrl?.let { configuredCtaText ?: DEFAULT_CTA_TEXT },
    orientation = orientation,
    uiState = uiState,
    listener = createContainerListener(),
  )

  private fun createContainerListener() = object : VastPresentation.Listener {
    override fun onControlsReady(controls: VastOverlayControls) {
      // The controls are registered as OMID friendly obstructions over the video. Clearing first
      // keeps a repeated call from adding duplicates.
      val session = omidSession ?: return
      session.removeAllFriendlyObstructions()
      session.addFriendlyObstruction(
        controls.close,
        FriendlyObstructionPurpose.CLOSE_AD,
        "SDK close button",
      )
      session.addFriendlyObstruction(
        controls.countdown,
        FriendlyObstructionPurpose.VIDEO_CONTROLS,
        "SDK countdown",
      )
      session.addFriendlyObstruction(
        controls.skip,
        FriendlyObstructionPurpose.VIDEO_CONTROLS,
        "SDK skip button",
      )
      // The CTA view exists only when the presentation created one.
      controls.cta?.let { session.addFriendlyObstruction(it, FriendlyObstructionPurpose.OTHER, "SDK CTA") }
      session.addFriendlyObstruction(
        controls.videoTapCatcher,
        FriendlyObstructionPurpose.OTHER,
        "SDK video tap surface",
      )
      session.addFriendlyObstruction(
        controls.endCardTapCatcher,
        FriendlyObstructionPurpose.OTHER,
        "SDK end-card tap surface",
      )
    }

    override fun onCtaClick() {
      openLinearClickThrough()
    }

    override fun onVideoClick() {
      openLinearClickThrough()
    }

    override fun onSkip() {
      // Skip is ignored before the ad is visible or once end cards run. Otherwise it fires the
      // skip tracker, stops the escape hatch and shows end cards, dismissing the container if
      // there are none.
      if (phase != Phase.VISIBLE || endCardsPresented) return
      coordinator?.fireSkip()
      escapeHatchJob?.cancel()
      presentEndCards(dismissOnEmpty = true)
    }

    override fun onEndCardClick() {
      // A click on a card with no click-through URL is ignored.
      val card = endCardController?.cardAt(endCardIndex) ?: return
      val clickThrough = card.clickThroughUrl ?: return
      openClickThrough(clickThrough) {
        eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros())
      }
    }

    override fun onClose() {
      // Close advances to the next end card if there is one, otherwise dismisses the container.
      if (phase != Phase.VISIBLE) return
      // The close tracker belongs to the video, so it fires only before end cards begin.
      if (!endCardsPresented) coordinator?.fireClose()
      val next = endCardIndex + 1
      // With two cards and card 0 on screen, next is 1 and close shows card 1. On card 1, next is
      // 2; if cardAt(2) yields null, the container is dismissed.
      if (endCardController?.cardAt(next) != null) {
        showEndCard(next)
      } else {
        dismissContainer()
      }
    }

    override fun onVisible() {
      onAdVisible()
    }
  }

  private fun createCoordinatorListener() = object : VastPlaybackCoordinator.Listener {
    override fun onPlaybackStarted() {
      // TTFF is reported once, and CTA and video taps are enabled only when the linear creative
      // has a click-through.
      if (phase != Phase.VISIBLE) return
      reportTtff()
      val clickable = resolvedAd?.ad?.linear?.clickThroughUrl != null
      uiState.value = uiState.value.copy(ctaVisible = clickable, videoClickEnabled = clickable)
    }

    override fun onPlaybackResumed() {
      // A resume or a newly known duration reschedules the hatch from the current position,
      // replacing any pending one.
      if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
    }

    override fun onDurationKnown(duration: Duration) {
      if (phase == Phase.VISIBLE && !videoCompleted && !endCardsPresented) scheduleEscapeHatch()
    }

    override fun onPlaybackPaused() {
      // While paused, no hatch is pending, so a paused video is not pushed on to the end cards.
      escapeHatchJob?.cancel()
    }

    override fun onPlaybackPositionChanged(position: Duration, duration: Duration) {
      // The gate receives progress before the guards, so progress counts even before the ad is
      // visible or after completion.
      impressionGate.onPlaybackProgress(position)
      if (videoCompleted || endCardsPresented || phase != Phase.VISIBLE) return
      uiState.value = if (isRewarded) {
        val policySkipOffset = resolveRewardedSkipOffset(
          playerSkipOffset = playerSkipDelay,
          creativeSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
          creativeDuration = duration,
        )
        // Reaching the policy skip offset makes a rewarded ad eligible, so closing before the end
        // still reports onComplete.
        if (policySkipOffset != null && position >= policySkipOffset) rewardEligible = true
        rewardedUiState(position, duration, policySkipOffset)
      } else {
        interstitialUiState(position, duration)
      }
    }

    override fun onPlaybackCompleted() {
      // A completion that arrives after end cards have already begun, through skip or the escape
      // hatch, is ignored.
      if (destroyed || endCardsPresented) return
      // Completion while visible also counts toward the viewable impression.
      impressionGate.onCompletedWhileVisible()
      rewardEligible = true
      videoCompleted = true
      escapeHatchJob?.cancel()
      presentEndCards(dismissOnEmpty = false)
    }

    override fun onPlaybackError(errorType: Int?, message: String) {
      if (destroyed) return
      rendererTelemetry.track(
        "renderer_render_failed",
        "post_load_failure",
        VAST_MEDIA_ERROR_DOMAIN,
        errorType,
      )
      // Post-load playback errors take the same phase-based route as a dead WebView.
      routePostLoadFailure()
    }
  }

  private fun onAdVisible() {
    // Only the first visibility while PRESENTING counts. Later calls, and calls after a terminal
    // event or destroy, are ignored.
    if (destroyed || terminalReported || phase != Phase.PRESENTING) return
    phase = Phase.VISIBLE
    visibleAtMillis = timeProviderService.uptimeMillis()
    rendererTelemetry.track("renderer_render_success")
    listener.onShow()
    // The listener may have destroyed the ad synchronously.
    if (destroyed) return
    // The video starts only after onShow, and the hatch is armed with whatever duration the
    // coordinator knows at this point.
    vastWebView.startVideo()
    scheduleEscapeHatch()
  }

  private fun interstitialUiState(position: Duration, duration: Duration): VastContainerUiState {
    val skipDelay = resolveSkipFloor(
      playerSkipOffset = playerSkipDelay,
      creativeSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
      creativeDuration = duration,
    )
    val remaining = skipDelay - position
    // When skipDelay is zero, remaining is not positive and the ad is skippable at once. The
    // division below only runs with a positive skipDelay. For example, with a 5s floor at position
    // 1.2s, remaining is 3.8s, giving countdownSeconds 4 and countdownFraction 0.76.
    return if (remaining.isPositive()) {
      uiState.value.copy(
        countdownSeconds = ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt(),
        countdownFraction = (remaining / skipDelay).toFloat(),
        skipVisible = false,
      )
    } else {
      // Past the floor the countdown disappears and skip becomes visible; skip leads to the end
      // cards.
      uiState.value.copy(countdownSeconds = null, skipVisible = true)
    }
  }

  private fun rewardedUiState(
    position: Duration,
    duration: Duration,
    policySkipOffset: Duration?,
  ): VastContainerUiState {
    val current = uiState.value
    if (policySkipOffset == null) {
      // With no policy offset, the countdown runs over the whole video and the ad is never
      // skippable. For example, with a 30s duration at 12.4s, remaining is 17.6s, giving
      // countdownSeconds 18 and progress about 0.587. An unknown duration (zero) gives null
      // seconds and progress 1, with no division.
      val remaining = (duration - position).coerceAtLeast(ZERO)
      return current.copy(
        countdownSeconds = if (duration.isPositive()) ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt() else null,
        countdownFraction = if (duration.isPositive()) (remaining / duration).toFloat() else 1f,
        skipVisible = false,
      )
    }

    // With a policy offset, the countdown runs to that offset. For example, an offset of 15s at
    // 6.5s leaves 8.5s, giving countdownSeconds 9 and a fraction of about 0.567.
    val remaining = policySkipOffset - position
    return if (remaining.isPositive()) {
      current.copy(
        countdownSeconds = ceil(remaining.toDouble(DurationUnit.SECONDS)).toInt(),
        countdownFraction = (remaining / policySkipOffset).toFloat(),
        skipVisible = false,
      )
    } else {
      // At the offset a rewarded ad shows close rather than skip; the caller has already set
      // rewardEligible.
      current.copy(countdownSeconds = null, closeVisible = true)
    }
  }

  private fun scheduleEscapeHatch() {
    escapeHatchJob?.cancel()
    val duration = coordinator?.duration ?: ZERO
    val position = coordinator?.position ?: ZERO
    // For example, a 30s duration at position 12s gives 18s plus 5s of slack, so 23s. An unknown
    // (zero) duration uses the 60s fallback.
    val hatchDelay = if (duration.isPositive()) {
      (duration - position).coerceAtLeast(ZERO) + ESCAPE_HATCH_SLACK
    } else {
      ESCAPE_HATCH_FALLBACK
    }
    escapeHatchJob = scope.launch { escapeHatch(hatchDelay) }
  }

  // Fallback for a video that never reports completion: after the delay, move on to the end cards.
  internal suspend fun escapeHatch(hatchDelay: Duration) {
    // After the delay, these guards drop a hatch that outlived completion, end cards, destroy or a
    // change of phase.
    delay(hatchDelay)
    if (destroyed || videoCompleted || endCardsPresented || phase != Phase.VISIBLE) return
    // Marking completion here stops any later rescheduling. rewardEligible is not set, so a
    // rewarded ad earns the reward only if its skip offset was already passed.
    videoCompleted = true
    presentEndCards(dismissOnEmpty = false)
  }

  // With no end cards, a skip dismisses the container while a completion shows the close button.
  private fun presentEndCards(dismissOnEmpty: Boolean) {
    // This is set first so that skip, completion and the hatch all see end cards as started, even
    // if the container is dismissed next.
    endCardsPresented = true
    val ad = resolvedAd?.ad
    if (ad == null) {
      dismissContainer()
      return
    }
    // The controller builds the card list from the ad, the optional double end card config and the
    // screen size.
    endCardController = VastEndCardController(
      ad = ad,
      decConfig = decConfig,
      screenWidthPx = screenWidthPx,
      screenHeightPx = screenHeightPx,
    )
    if (endCardController!!.cards.isEmpty()) {
      if (dismissOnEmpty) {
        dismissContainer()
      } else {
        // The state is replaced rather than copied, which clears the countdown, skip and CTA so
        // only close remains.
        uiState.value = VastContainerUiState(closeVisible = true)
      }
    } else {
      showEndCard(0)
    }
  }

  private fun showEndCard(index: Int) {
    // An index with no card is ignored.
    val card = endCardController?.cardAt(index) ?: return
    endCardIndex = index
    vastWebView.loadEndCardHtml(card.html)
    rendererTelemetry.track("renderer_end_card_shown", card.kind)
    // Only cards that route creative clicks take navigation from the end-card page.
    vastWebView.setEndCardNavigationHandler(if (card.routesCreativeClick) this::routeEndCardCreativeClick else null)
    // creativeView fires for each card as it is shown, with the current playhead and asset URI as
    // macros.
    eventTracker.fireTrackingEvent(VastTrackingEvent.CREATIVE_VIEW, card.creativeViewUrls, clickMacros())
    val hasClickThrough = card.clickThroughUrl != null
    // With a 5s delay, close stays hidden for 5s after each card appears; the previous card's
    // timer is cancelled first, so it cannot reveal close early.
    uiState.value = VastContainerUiState(
      closeVisible = !closeButtonDelay.isPositive(),
      endCardTapEnabled = hasClickThrough,
    )
    endCardCloseJob?.cancel()
    if (closeButtonDelay.isPositive()) {
      endCardCloseJob = scope.launch {
        delay(closeButtonDelay)
        uiState.value = uiState.value.copy(closeVisible = true)
      }
    }
  }

  private fun openLinearClickThrough() {
    val clickThrough = resolvedAd?.ad?.linear?.clickThroughUrl ?: return
    openClickThrough(clickThrough) { coordinator?.fireClickTrackings() }
  }

  // Opens the destination externally; only a successful open fires the trackers and reports the click.
  private fun openClickThrough(destination: String, responseReceivedAtMillis: Long? = null, fireTrackers: () -> Unit) {
    // externalLinkHandler returns a Result, and only a success counts as a click.
    val result = externalLinkHandler(destination)
    if (result.isSuccess) {
      // The offset is measured from when the end-card page received its response. For example,
      // received at uptime 10000 and clicked at 12500 gives 2500ms; a missing or non-positive
      // timestamp gives null.
      val clickOffsetMillis = responseReceivedAtMillis
        ?.takeIf { it > 0L }
        ?.let { visitedAtMillis -> (timeProviderService.uptimeMillis() - visitedAtMillis).coerceAtLeast(0L) }
      trackWebViewClick(rendererTelemetry, destination, clickOffsetMillis)
      fireTrackers()
      listener.onClick()
    }
    // A failure that carries an exception is tracked as a denied navigation, and the listener
    // hears nothing.
    if (result.exceptionOrNull() != null) {
      rendererTelemetry.track("method_renderer_navigation_denied", "external_open_failed")
    }
  }

  // The playhead stays null until the pipeline has created the coordinator.
  private fun clickMacros() = VastMacroValues(contentPlayhead = coordinator?.position, assetUri = assetUri)

  // Returns true whenever a card is on screen, whether or not the external open succeeded, and
  // false when no card is showing.
  internal fun routeEndCardCreativeClick(destination: String, responseReceivedAtMillis: Long): Boolean {
    val card = endCardController?.cardAt(endCardIndex) ?: return false
    openClickThrough(destination, responseReceivedAtMillis) {
      eventTracker.fireClickTrackings(card.clickTrackingUrls, clickMacros())
    }
    return true
  }

  // Routes a failure after load by phase: a visible ad is dismissed (or hidden if it cannot be
  // dismissed); before that, the phase failure is reported and the container dismissed.
  private fun routePostLoadFailure() {
    when (phase) {
      Phase.VISIBLE -> {
        phase = Phase.ERRORED
        // If the container was dismissed, onHide is not sent here; the presentation's terminal
        // handling then sees phase ERRORED.
        if (dismissContainer()) {
          rendererTelemetry.track("renderer_fullscreen_crash_close")
        } else {
          // Otherwise onHide is sent here, unless a terminal callback was already reported.
          if (!terminalReported) {
            terminalReported = true
            listener.onHide()
          }
        }
      }
      Phase.LOADING, Phase.PRESENTING -> {
        if (!terminalReported) {
          terminalReported = true
          deliverPhaseFailure()
        }
        // The container is dismissed even when a terminal callback was already delivered.
        dismissContainer()
      }
      Phase.ERRORED -> Unit
    }
  }

  // A bitrate passed to the constructor skips the lookup; otherwise the connection type is read on
  // ioDispatcher and mapped to a bitrate, possibly from a null type.
  private suspend fun resolveMediaTargetBitrate(): Int {
    mediaTargetBitrateKbps?.let { return it }
    return withContext(ioDispatcher) {
      val type = ConnectionInfoProvider
        .instance(context)
        .getConnectionInfo()
        ?.type
      VastMediaFileSelector.bitrateForConnection(type)
    }
  }

  private fun observePostLoadError(): Job = scope.launch {
    // This waits until the WebView's unrecoverable-error flag turns true, then prefers its last
    // load error over a generic one.
    vastWebView.hasUnrecoverableError.first { it }
    if (destroyed) return@launch
    // A dead WebView can no longer earn the impression.
    impressionJob?.cancel()
    val error = vastWebView.lastLoadError.value
      ?: RendererError.UnrecoverableWebViewError("VastWebView").toCloudXError()
    emitRendererFailure(rendererTelemetry, error, "renderer_render_failed", "post_load_failure")
    routePostLoadFailure()
  }

  // Feeds visibility into the impression gate until it qualifies; cancelled once it does.
  private suspend fun visibilityFeeder() {
    feedVisibility()
  }

  private fun deliverTerminalOnce(block: () -> Unit) {
    // The first call runs block and later calls do nothing; routePostLoadFailure sets the same
    // flag directly.
    if (terminalReported) return
    terminalReported = true
    block()
  }

  private fun fireErrorBeacon(errorCode: Int) {
    // Error beacons need a resolved ad, so nothing fires before resolution.
    resolvedAd?.ad?.errorUrls?.let { errorUrls ->
      eventTracker.fireError(errorUrls, errorCode, assetUri)
    }
  }

  private fun trackVastFailure(errorCode: Int, malformedReason: String? = null, mediaReason: String? = null) {
    // For example, 303 tracks the parse reason no_ad; 403 without an override tracks
    // no_supported_media; 900 tracks only the code itself.
    rendererTelemetry.track("renderer_vast_error_code", errorCode.toString())
    val parsedReason = malformedReason
      ?: when (errorCode) {
        100 -> "malformed_xml"
        102 -> "version_unsupported"
        303 -> "no_ad"
        else -> null
      }
    // Parse and media reasons are exclusive, because a parse reason returns before the media
    // lookup.
    parsedReason?.let {
      rendererTelemetry.track("renderer_vast_parse_error", it)
      return
    }
    val resolvedMediaReason = mediaReason
      ?: when (errorCode) {
        201 -> "no_linear_creative"
        403 -> "no_supported_media"
        else -> null
      }
    resolvedMediaReason?.let { rendererTelemetry.track("renderer_no_compatible_media", it) }
  }

  private fun reportTtff() {
    if (ttffReported) return
    ttffReported = true
    // Without a visibility time the once-flag is still used up, and nothing is tracked.
    val visibleAt = visibleAtMillis ?: return
    val ttffMillis = (timeProviderService.uptimeMillis() - visibleAt).coerceAtLeast(0L)
    rendererTelemetry.track("renderer_video_ttff_ms", value = ttffMillis)
  }

  @Synchronized
  override fun destroy() {
    // Together with @Synchronized, this check makes concurrent calls run the teardown only once.
    if (destroyed) return
    destroyed = true
    // The global debug surface is cleared only if it still refers to this ad's surface.
    if (certControlSurface != null && CXDebugConfig.vastCertControlSurface == certControlSurface) {
      CXDebugConfig.vastCertControlSurface = null
    }
    certControlSurface = null
    if (wasShown && !impressionFired) {
      rendererTelemetry.track("renderer_close_before_impression")
    }
    coordinator?.reportUnfiredEvents()
    // cancelChildren stops the pipeline, impression, timers and tracker jobs, but leaves the scope
    // alive for the cleanup coroutine launched next.
    scope.coroutineContext.cancelChildren()
    // Ordered cleanup, each step running even if the previous one failed: visibility tracker,
    // OMID session, WebView, then the cached media file. The scope is cancelled afterwards.
    scope
      .launch {
        try {
          visibilityTracker.destroy()
        } finally {
          try {
            omidSession?.finish()
          } finally {
            try {
              vastWebView.destroy()
            } finally {
              downloadedFile?.let(mediaCache::delete)
            }
          }
        }
      }.invokeOnCompletion {
        // The scope is cancelled only after cleanup finishes, whether it succeeded or threw.
        scope.cancel()
      }
  }

  // Resolve → select media → download → probe duration → coordinator → bridge → harness → OMID.
  internal suspend fun loadPipeline(): CXResult<Unit> {
    // The reset keeps a previous run's reason out of this run's failure telemetry.
    mediaReasonOverride = null
    val resolved =
      when (val resolvedResult = resolver.resolve(adm)) {
        is CXResult.Failure -> {
          // Codes 300 to 302 are also tracked as wrapper-resolution failures.
          resolvedResult.error.toVastErrorCode()
            ?.takeIf { it in WRAPPER_ERROR_CODES }
            ?.also { rendererTelemetry.track("renderer_vast_wrapper_resolution", "failed", VAST_ERROR_DOMAIN, it) }
          // The wrappers followed before the failure get their <Error> beacons with its code.
          resolvedResult.error.toVastErrorCode()?.let { code ->
            eventTracker.fireError(resolvedResult.error.toVastWrapperErrorUrls(), code, null)
          }
          // The resolver's failure is returned unchanged so that load() can map its VAST code.
          return resolvedResult
        }
        is CXResult.Success -> resolvedResult.value
      }
    resolvedAd = resolved
    // Wrapper resolution is reported only when a wrapper chain was followed.
    if (resolved.wrapperDepth > 0) {
      rendererTelemetry.track("renderer_vast_wrapper_resolution", "resolved")
    }

    // Selection uses the screen size and a bitrate target. No usable file becomes VAST 403 with
    // the invalid_media_url reason and an error beacon.
    val mediaFile =
      VastMediaFileSelector.select(
        mediaFiles = resolved.ad.linear.mediaFiles,
        screenWidthPx = screenWidthPx,
        screenHeightPx = screenHeightPx,
        targetBitrateKbps = resolveMediaTargetBitrate(),
      ) ?: run {
        mediaReasonOverride = "invalid_media_url"
        val failure = vastFailure(403, "No media file with a usable URL.")
        fireErrorBeacon(403)
        return failure
      }
    assetUri = mediaFile.url
    val downloaded =
      when (val downloadResult = downloader.download(mediaFile)) {
        is CXResult.Failure -> {
          // A download failure with no VAST code sends its beacon with 900.
          fireErrorBeacon(downloadResult.error.toVastErrorCode() ?: 900)
          return downloadResult
        }
        is CXResult.Success -> downloadResult.value
      }
    downloadedFile = downloaded

    // Probing reads the file, so it runs on ioDispatcher; a null result leaves the initial
    // duration unknown.
    val durationSeconds = withContext(ioDispatcher) { probeMediaDurationSeconds(downloaded) }
    val probedDuration = durationSeconds?.toDuration(DurationUnit.SECONDS)
    val coordinator =
      VastPlaybackCoordinator(
        vastAd = resolved.ad,
        assetUri = mediaFile.url,
        muted = mutedByDefault,
        eventTracker = eventTracker,
        rendererTelemetry = rendererTelemetry,
        initialDuration = probedDuration,
        listener = createCoordinatorListener(),
      )
    // The coordinator is stored before the bridge is registered, so its listener callbacks and the
    // escape hatch can reach it.
    this.coordinator = coordinator

    val bridge = createBridge(coordinator)
    // If the WebView refuses the bridge, the load fails as BridgeUnsupported.
    if (!vastWebView.registerBridge(bridge)) {
      return RendererError.BridgeUnsupported("VastWebView").toCloudXError().toFailure()
    }

    // A missing file is only tracked, and the harness is still loaded.
    if (!downloaded.exists()) {
      rendererTelemetry.track("renderer_vast_media_missing")
    }
    val mediaSrc = VastWebView.mediaUrlFor(downloaded)
    val harnessHtml = buildHarnessHtml(mediaSrc, mutedByDefault)
    val loaded = vastWebView.loadVideoHtml(harnessHtml)
    // OMID and wrapper depth are recorded only when the harness loads; a failed load result is
    // returned as it is.
    if (loaded is CXResult.Success) {
      if (resolved.wrapperDepth > 0) {
        rendererTelemetry.track("renderer_vast_wrapper_depth", resolved.wrapperDepth.toString())
      }
      val session = createOmidSession(resolved.ad.verifications)
      omidSession = session
      coordinator.omidSession = session
      // The probed duration is preferred, with the coordinator's duration as the fallback.
      markOmidLoaded(probedDuration ?: coordinator.duration)
    }
    return loaded
  }

  private fun markOmidLoaded(duration: Duration) {
    // The skip info matches the UI rules: rewarded ads use the policy offset and interstitials use
    // the skip floor, which is never null, so interstitials always report as skippable.
    val skipOffset = if (isRewarded) {
      resolveRewardedSkipOffset(
        playerSkipOffset = playerSkipDelay,
        creativeSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
        creativeDuration = duration,
      )
    } else {
      resolveSkipFloor(
        playerSkipOffset = playerSkipDelay,
        creativeSkipOffset = resolvedAd?.ad?.linear?.skipOffset,
        creativeDuration = duration,
      )
    }
    // A null offset is reported as not skippable with an offset of 0; an offset of 5.5s is
    // reported as 5.5f.
    omidSession?.markLoaded(
      isSkippable = skipOffset != null,
      skipOffsetSeconds = ((skipOffset?.inWholeMilliseconds ?: 0L) / 1000.0).toFloat(),
    )
  }

  private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

  private enum class PresentationTerminalEvent {
    DISMISSED,
    FAILED
  }

  companion object {
    const val TAG = "VastFullscreenAd"

    /** Upper bound for the whole load pipeline. */
    val LOAD_TIMEOUT: Duration = 30.seconds
    /**
     * This slack is added to the remaining playback time before the hatch fires.
     */
    val ESCAPE_HATCH_SLACK = 5.seconds

    /** Escape-hatch delay when the creative duration is unknown. */
    val ESCAPE_HATCH_FALLBACK = 60.seconds

    /** Default viewable-impression dwell. */
    val VIEWABLE_IMPRESSION_DWELL = 2.seconds
    const val VIEWABLE_IMPRESSION_VISIBLE_PERCENT = 50f

    /** VAST wrapper error codes reported as wrapper-resolution failures. */
    val WRAPPER_ERROR_CODES = setOf(300, 301, 302)

    /**
     * These domains tag VAST parse or resolution failures and media playback failures in
     * telemetry.
     */
    const val VAST_ERROR_DOMAIN = "io.cloudx.vast"
    const val VAST_MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"
    const val DEFAULT_CTA_TEXT = "Learn More"
  }
}
