package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import kotlin.time.Duration

/**
 * Shows a loaded MRAID WebView fullscreen. [present] returns once the ad was dismissed and throws
 * when the presentation failed; [onVisible] is called once the WebView is on screen.
 */
internal interface FullscreenPresenter {
    suspend fun present(
        context: Context,
        view: MraidWebView,
        closeButtonDelay: Duration,
        onVisible: () -> Unit,
    )
}
