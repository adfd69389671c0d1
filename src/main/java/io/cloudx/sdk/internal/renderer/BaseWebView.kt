package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * WebView subclass that detaches itself from its parent on [destroy] and delays the final
 * WebView destroy by [omidFlushDelayMs] milliseconds, giving OMID a chance to flush.
 * The default delay is [DEFAULT_OMID_FLUSH_DELAY_MS].
 */
open class BaseWebView(context: Context) : WebView(context.applicationContext) {

    /** Milliseconds to wait before calling [WebView.destroy], allowing OMID to flush events. */
    protected open val omidFlushDelayMs: Long = DEFAULT_OMID_FLUSH_DELAY_MS

    private var destroyScheduled = false

    override fun destroy() {
        // destroy() may be called more than once. The flag makes sure only one delayed
        // super.destroy() is posted.
        if (destroyScheduled) return
        destroyScheduled = true
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        // Posting to the main looper makes the real destroy run on the main thread after the
        // delay, whatever thread called destroy().
        Handler(Looper.getMainLooper()).postDelayed({ super.destroy() }, omidFlushDelayMs)
    }

    companion object {
        const val DEFAULT_OMID_FLUSH_DELAY_MS = 1000L

        /** Longer flush delay for fullscreen ads. */
        const val FULLSCREEN_OMID_FLUSH_DELAY_MS = 3000L
    }
}
