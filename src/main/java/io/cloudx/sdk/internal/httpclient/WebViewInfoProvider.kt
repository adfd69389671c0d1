package io.cloudx.sdk.internal.httpclient

import android.content.Context
import androidx.webkit.WebViewCompat

import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Single owner of WebView info. Holds the WebView version name resolved by [warmUp]
 * and exposes it as a [String].
 *
 * [versionOrNull] is an O(1) read of the last resolved value.
 */
internal class WebViewInfoProvider(
    private val resolveVersion: () -> String?,
) {
    /**
     * Volatile so a version written by warmUp on one thread is seen by versionOrNull callers on
     * other threads.
     */
    @Volatile
    private var warmedVersion: String? = null

    /** O(1) read. `null` until [warmUp] has completed and a version was resolved. */
    fun versionOrNull(): String? = warmedVersion

    /**
     * Resolves the version on the calling thread. Safe to call repeatedly; a failed or
     * `null` resolution keeps the previously resolved version.
     */
    fun warmUp() {
        // Exceptions from resolveVersion never propagate out of warmUp; they count as a failed
        // resolution.
        runCatching { resolveVersion() }.getOrNull()?.let { warmedVersion = it }
    }

    companion object {
        // One provider per context, resolving the version name of the current WebView package.
        private val singleton: ContextSingleton<WebViewInfoProvider> = ContextSingleton { context ->
            WebViewInfoProvider(resolveVersion = { WebViewCompat.getCurrentWebViewPackage(context)?.versionName })
        }

        fun instance(context: Context): WebViewInfoProvider = singleton.get(context)
    }
}
