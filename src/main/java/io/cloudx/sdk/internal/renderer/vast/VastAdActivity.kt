/*
 * Hosts a VAST video ad fullscreen: onCreate takes the payload that show() parked in the shared
 * FullscreenPresentationSlot, moves its WebView into a black root layout, and stacks tap catchers
 * plus close, countdown, skip and optional CTA overlays above it. A main-thread coroutine collects
 * the payload's uiState and sets each overlay's visibility and clickability, and back presses read
 * the same state. User actions go to the payload listener rather than being handled here. The id
 * the slot returns at creation is handed back on destroy, and pause and resume are relayed to the
 * WebView.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.padForSafeArea
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Fullscreen host for VAST video ads. Shows the VAST WebView plus CloudX-owned close/skip/CTA
 * overlays.
 *
 * The payload ([VastPresentation]) is handed over through [FullscreenPresentationSlot] before
 * launch. If the activity is created without a slot entry, or the web view is in an unrecoverable
 * error state, it finishes immediately.
 */
internal class VastAdActivity : ComponentActivity() {

    /**
     * Id returned by slot.onActivityCreated in onCreate and passed back in onDestroy, so the slot
     * can match this instance to its presentation.
     */
    private var presentationId: Long = 0

    /** Main-thread scope tied to this activity's lifetime; cancelled in [onDestroy]. */
    private val scope: CoroutineScope = ThreadUtils.createMainScope("VastAdActivity")

    private fun applyOrientation(orientation: String?) {
        // Matching ignores case, so "Landscape" locks landscape; null or any other string leaves
        // the orientation unspecified.
        requestedOrientation = when (orientation?.lowercase()) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Gives skip and CTA the same look: white text on a rounded, half-transparent black
     * background, with the default press animation removed.
     */
    private fun createOverlayButton(text: String, description: String, onClick: () -> Unit): Button {
        return Button(this).apply {
            this.text = text
            setTextColor(android.graphics.Color.WHITE)
            isAllCaps = false
            background = GradientDrawable().apply {
                cornerRadius = BUTTON_CORNER_RADIUS_PX
                setColor(BUTTON_SCRIM_COLOR)
            }
            stateListAnimator = null
            contentDescription = description
            setOnClickListener { onClick() }
        }
    }

    companion object {
        const val END_CARD_TAP_CATCHER_TAG: String = "vast_end_card_tap_catcher"
        const val VIDEO_TAP_CATCHER_TAG: String = "vast_video_tap_catcher"

        /**
         * Held in the companion, so it outlives each activity instance and carries the payload
         * from show() to onCreate.
         */
        private val slot = FullscreenPresentationSlot<VastPresentation>(VastAdActivity::class.java)

        /**
         * Alpha 128 of 255 is roughly half-opaque black.
         */
        private val BUTTON_SCRIM_COLOR = android.graphics.Color.argb(128, 0, 0, 0)
        private const val BUTTON_CORNER_RADIUS_PX = 32f
        private const val CTA_MARGIN_PX = 24
        private const val SKIP_LABEL = "Skip ›"
        private const val SKIP_DESCRIPTION = "Skip ad"

        /** Stores [presentation] in the single slot and launches [VastAdActivity]. */
        suspend fun show(context: Context, presentation: VastPresentation) {
            slot.show(context, presentation)
        }

        /** Requests dismissal of the currently presented ad. */
        fun dismissCurrent(): Boolean = slot.dismissCurrent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the payload check, so the slot learns of this activity even when it
        // finishes at once.
        presentationId = slot.onActivityCreated(this)

        val payload = slot.currentPayload
        if (payload == null) {
            finish()
            return
        }

        val webView = payload.webView
        // Never present an errored WebView. Dismiss slot and finish.
        if (webView.hasUnrecoverableError.value) {
            slot.requestDismiss()
            finish()
            return
        }

        applyOrientation(payload.orientation)

        val root = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        // The WebView is detached from any previous parent first, because addView throws for a
        // view that already has a parent.
        webView.visibility = View.VISIBLE
        webView.fitsSystemWindows = false
        (webView.parent as? ViewGroup)?.removeView(webView)
        root.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // Added after the WebView, so it sits above it; it starts non-clickable so taps fall
        // through to the WebView until uiState enables it.
        val endCardCatcher = View(this).apply {
            setOnClickListener { payload.listener.onEndCardClick() }
            // Must follow setOnClickListener, which itself makes the view clickable.
            isClickable = false
            tag = END_CARD_TAP_CATCHER_TAG
        }
        root.addView(
            endCardCatcher,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // Added last of the two catchers, so when both are clickable this one is on top and
        // receives the tap.
        val videoCatcher = View(this).apply {
            setOnClickListener { payload.listener.onVideoClick() }
            isClickable = false
            tag = VIDEO_TAP_CATCHER_TAG
        }
        root.addView(
            videoCatcher,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        val closeButton = CloseButton(context = this, onClose = { payload.listener.onClose() })
        root.addView(
            closeButton,
            FrameLayout.LayoutParams(closeButton.sizePx, closeButton.sizePx, Gravity.END or Gravity.TOP),
        )

        // Shares the top-start corner with the skip button, which is why the collector hides it
        // once skip shows.
        val countdownView = CircularCountdownView(this)
        root.addView(
            countdownView,
            FrameLayout.LayoutParams(countdownView.sizePx, countdownView.sizePx, Gravity.START or Gravity.TOP),
        )

        val skipButton = createOverlayButton(
            text = SKIP_LABEL,
            description = SKIP_DESCRIPTION,
            onClick = { payload.listener.onSkip() },
        )
        root.addView(
            skipButton,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.TOP,
            ),
        )

        // Built only when ctaText is non-null; otherwise ctaButton stays null and the later ?.
        // updates skip it.
        val ctaButton: Button? = payload.ctaText?.let { ctaText ->
            val button = createOverlayButton(
                text = ctaText,
                description = ctaText,
                onClick = { payload.listener.onCtaClick() },
            )
            root.addView(
                button,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.END,
                ).apply { setMargins(0, 0, CTA_MARGIN_PX, CTA_MARGIN_PX) },
            )
            button
        }

        // Runs on the activity's main scope, so the collector stops when onDestroy cancels it.
        scope.launch {
            payload.uiState.collect { state ->
                countdownView.isVisible = state.countdownSeconds != null && !state.skipVisible
                state.countdownSeconds?.let { seconds ->
                    countdownView.update(seconds, state.countdownFraction)
                }
                skipButton.isVisible = state.skipVisible
                // isInvisible keeps the close button's layout space while hidden, unlike
                // isVisible, which removes it from layout.
                closeButton.isInvisible = !state.closeVisible
                ctaButton?.isVisible = state.ctaVisible
                videoCatcher.isClickable = state.videoClickEnabled
                endCardCatcher.isClickable = state.endCardTapEnabled
            }
        }

        // Pads the root for system bars and cutouts before it becomes the content view.
        root.padForSafeArea()
        setContentView(root)

        // Controls are handed over only after the view tree is set, and before onVisible is
        // reported.
        payload.listener.onControlsReady(
            VastOverlayControls(
                close = closeButton,
                countdown = countdownView,
                skip = skipButton,
                cta = ctaButton,
                videoTapCatcher = videoCatcher,
                endCardTapCatcher = endCardCatcher,
            ),
        )

        payload.listener.onVisible()

        // Back closes when the close button is shown, skips when skip is shown, and is swallowed otherwise.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Reads the current state value at press time; when close and skip are both
                    // visible, close wins.
                    val state = payload.uiState.value
                    when {
                        state.closeVisible -> payload.listener.onClose()
                        state.skipVisible -> payload.listener.onSkip()
                        else -> Unit
                    }
                }
            },
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing lets the slot tell a final finish apart from other destruction; cancelling
        // the scope afterwards stops the uiState collector.
        slot.onActivityDestroyed(this, presentationId, isFinishing)
        scope.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Pause playback unless the activity is finishing.
        if (!isFinishing) slot.currentPayload?.webView?.pauseVideo()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the first resume after onCreate, not only after a pause.
        slot.currentPayload?.webView?.resumeVideo()
    }
}
