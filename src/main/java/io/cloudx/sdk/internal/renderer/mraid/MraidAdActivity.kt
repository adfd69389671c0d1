/*
 * Presents an MRAID creative fullscreen by moving an already-loaded MraidWebView into a newly
 * started activity, and suspends the caller until the ad closes. The companion's suspend show()
 * stores the WebView, the visibility callback, the close delay and telemetry in static fields,
 * advances activePresentationId and starts the activity; onCreate reads those fields, builds the
 * layout and fires onVisible. Every close path sets the dismiss flow, which resumes show(); its
 * finally block then finishes the activity and resets all shared state. Per-presentation ids keep
 * a destroyed instance's late lifecycle callbacks away from the next presentation.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.LoadingOverlay
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.padForSafeArea
import io.cloudx.sdk.internal.util.ThreadUtils
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Hosts the MRAID WebView fullscreen. The live WebView is handed over through
 * process-scoped static state and moved from its current parent into this
 * activity's layout.
 */
internal class MraidAdActivity : ComponentActivity() {

    private val logger: CloudXLogger = CXLogger.forComponent("MraidAdActivity")
    private val scope = ThreadUtils.createMainScope("MraidAdActivity")
    private lateinit var closeButton: CloseButton
    /**
     * Snapshot of activePresentationId taken in onCreate; onDestroy, onStart and onStop compare it
     * with the live counter to decide whether this instance still owns the shared state.
     */
    private var presentationId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any early return, so dismissCurrent can see this instance even if it
        // finishes immediately.
        currentActivity = WeakReference(this)
        presentationId = activePresentationId

        // With no WebView handed over there is nothing to show, so the activity finishes without
        // setting dismiss; onDestroy then picks the teardown action from the presentation ids.
        val webView = mraidWebView ?: run {
            finish()
            return
        }

        // Setting dismiss before finishing resumes show() and makes onDestroy take the quiet
        // DELIVER branch instead of reporting an unexpected teardown.
        if (webView.hasUnrecoverableError.value) {
            dismiss.value = true
            finish()
            return
        }

        val content = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        val loadingOverlay = LoadingOverlay(this)
        content.addView(
            loadingOverlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // The overlay is removed when the creative reports ready or the WebView reaches its error
        // state, whichever comes first; if neither happens, the coroutine is cancelled with scope
        // in onDestroy.
        scope.launch {
            combine(creativeReady, webView.hasUnrecoverableError) { ready, hasError ->
                ready || hasError
            }.first { it }
            content.removeView(loadingOverlay)
        }

        // A View can have only one parent, so the WebView is detached from its current container
        // before it is added to this layout.
        webView.visibility = View.VISIBLE
        webView.fitsSystemWindows = false
        (webView.parent as? ViewGroup)?.removeView(webView)
        content.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // The close button sets dismiss before finishing so that onDestroy sees a prior close and
        // delivers without logging.
        closeButton = CloseButton(this) {
            dismiss.value = true
            finish()
        }.also {
            content.addView(
                it,
                FrameLayout.LayoutParams(it.sizePx, it.sizePx, Gravity.TOP or Gravity.END),
            )
            // Registered as an Open Measurement friendly obstruction, so viewability tracking
            // treats the button as part of the ad's own controls rather than as a view covering
            // the ad.
            webView.addOmidFriendlyObstruction(it)
            // The reveal timer runs on this activity's scope and uses the delay passed to show().
            it.revealAfter(closeButtonDelay, scope)
        }

        content.padForSafeArea()

        setContentView(content)

        // Notify the caller once the fullscreen content is set.
        onVisible?.invoke()
        // Cleared after the first call so that a recreated instance does not notify the caller a
        // second time.
        onVisible = null

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back closes the ad only once the close button is closeable.
                    if (!closeButton.isCloseable) return
                    dismiss.value = true
                    this@MraidAdActivity.finish()
                }
            },
        )

        // Apply orientation requests from the creative while this activity is alive.
        lifecycleScope.launch {
            // orientationFlow is a StateFlow, so a request made before this activity existed is
            // delivered here on creation; null means there has been no request yet or the
            // presentation ended.
            orientationFlow.collect { props ->
                if (props == null) return@collect
                applyOrientationProperties(props.first, props.second)
            }
        }
    }

    /**
     * Apply the creative's orientation properties: a forced orientation wins;
     * otherwise the current orientation is locked unless changes are allowed.
     */
    internal fun applyOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        // For example, "portrait" with allowOrientationChange true still gives
        // SCREEN_ORIENTATION_PORTRAIT, any other string with false gives LOCKED, and any other
        // string with true leaves the orientation unspecified.
        requestedOrientation = when {
            forceOrientation == "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            forceOrientation == "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            !allowOrientationChange -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A finishing instance of the current presentation releases the suspended
        // `show()`; if no close path set the dismiss signal first, the teardown is
        // also logged and tracked.
        //
        // The `presentationId` guard keeps a stale instance, whose onDestroy runs after
        // `activePresentationId` has already advanced, from touching the new presentation.
        when (teardownAction(presentationId, activePresentationId, isFinishing, dismiss.value)) {
            TeardownAction.DELIVER_AND_COUNT -> {
                logger.w("Fullscreen ad torn down outside SDK close paths (singleTask host relaunch?)")
                rendererTelemetry?.track("renderer_fullscreen_android_singletask_teardown")
                dismiss.value = true
            }
            TeardownAction.DELIVER -> dismiss.value = true
            TeardownAction.NONE -> Unit
        }
        // Cancels the overlay-removal and close-button coroutines owned by this instance.
        scope.cancel()
        // The identity check leaves a newer instance's registration in place when a stale instance
        // is destroyed later.
        if (currentActivity?.get() === this) {
            currentActivity = null
        }
    }

    /** What [onDestroy] must do for the given lifecycle/presentation state. */
    internal enum class TeardownAction {
        /** Stale instance, or not finishing: nothing to deliver. */
        NONE,

        /** A close path already set the dismiss signal: deliver quietly. */
        DELIVER,

        /** Finishing without a prior close: deliver and report the teardown. */
        DELIVER_AND_COUNT,
    }

    // Foreground state of the current presentation.
    override fun onStart() {
        super.onStart()
        // writeForeground drops the write when this instance's id is no longer the active one.
        writeForeground(presentationId, true)
    }

    override fun onStop() {
        super.onStop()
        writeForeground(presentationId, false)
    }

    companion object {
        /**
         * The single close signal that show() awaits. Every close path sets it, and show() resets
         * it at the start and end of each presentation.
         */
        private val dismiss = MutableStateFlow(false)

        // True while the current presentation's activity is started. Only the current
        // instance writes it, and it is reset between presentations.
        private val foreground = MutableStateFlow(false)
        val presentationForeground: StateFlow<Boolean> = foreground.asStateFlow()

        // Bumped when a presentation is shown and again when it ends. A lifecycle
        // callback only touches `foreground` when its instance matches the current id,
        // so a stale instance's late callback cannot clobber a successor.
        var activePresentationId = 0L
            private set

        /**
         * Hand-off fields are written by show() before the activity starts, read in onCreate, and
         * cleared in show()'s finally.
         */
        private var mraidWebView: MraidWebView? = null
        private var onVisible: (() -> Unit)? = null
        private var closeButtonDelay: Duration = Duration.INFINITE
        private var rendererTelemetry: RendererTelemetry? = null
        private var currentActivity: WeakReference<MraidAdActivity>? = null

        // Non-null once the creative has requested orientation properties; reset when a
        // presentation ends.
        private val orientationFlow = MutableStateFlow<Pair<Boolean, String>?>(null)

        // Set once the creative reports ready, which removes the loading overlay;
        // reset between launches.
        internal val creativeReady = MutableStateFlow(false)

        fun markCreativeReady() {
            creativeReady.value = true
        }

        /**
         * The pure teardown policy, kept separate so it is testable without an Activity.
         */
        fun teardownAction(
            presentationId: Long,
            activePresentationId: Long,
            isFinishing: Boolean,
            dismissed: Boolean,
        ): TeardownAction = when {
            // A destroy that is not finishing, such as recreation after a configuration change,
            // delivers nothing, because the activity is expected to come back.
            !isFinishing || presentationId != activePresentationId -> TeardownAction.NONE
            dismissed -> TeardownAction.DELIVER
            else -> TeardownAction.DELIVER_AND_COUNT
        }

        fun writeForeground(presentationId: Long, isForeground: Boolean) {
            if (presentationId == activePresentationId) {
                foreground.value = isForeground
            }
        }

        fun dismissCurrent(): Boolean {
            // Returns false when no live activity is registered. Otherwise it only raises the
            // signal, and show()'s finally then finishes the activity.
            if (currentActivity?.get() == null) return false
            dismiss.value = true
            return true
        }

        fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            // Stored even when no activity exists yet; onCreate's collector picks up the latest
            // value.
            orientationFlow.value = allowOrientationChange to forceOrientation
        }

        /**
         * [onVisible] fires from `MraidAdActivity.onCreate` once it hosts the fullscreen
         * WebView. The suspend returns once the ad is dismissed; it then finishes the
         * activity and resets the hand-off, close signal, and presentation state. The
         * presentation id is incremented on launch and again in `finally`, so late callbacks
         * from the finished instance cannot disturb a successor.
         */
        suspend fun show(
            context: Context,
            webView: MraidWebView,
            closeButtonDelay: Duration,
            onVisible: (() -> Unit)?,
            rendererTelemetry: RendererTelemetry,
        ) {
            try {
                mraidWebView = webView
                this.onVisible = onVisible
                this.closeButtonDelay = closeButtonDelay
                this.rendererTelemetry = rendererTelemetry
                // Clears leftovers from any earlier presentation before the new activity can read
                // them.
                creativeReady.value = false
                dismiss.value = false
                foreground.value = false
                // Advance the id before the new instance can reach its lifecycle callbacks.
                activePresentationId++
                val intent = Intent(context, MraidAdActivity::class.java)
                // Needed because the context may not be an Activity, and starting an activity from
                // such a context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // Suspends until some close path sets dismiss; cancellation of the caller also
                // ends the wait and runs the finally block.
                dismiss.first { it }
            } finally {
                // Invalidate late callbacks from this instance even if launch or presentation
                // failed, then reset every hand-off and presentation-state key for its successor.
                activePresentationId++
                dismiss.value = false
                foreground.value = false
                // The activity is finished before the WebView reference is dropped, so the
                // activity does not outlive the presentation that owns it.
                currentActivity?.get()?.finish()
                mraidWebView = null
                this.onVisible = null
                this.closeButtonDelay = Duration.INFINITE
                this.rendererTelemetry = null
                orientationFlow.value = null
                creativeReady.value = false
            }
        }
    }
}
