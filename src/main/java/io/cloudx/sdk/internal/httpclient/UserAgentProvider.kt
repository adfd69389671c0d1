package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides the system WebView user agent for HTTP requests.
 *
 * The user agent is retrieved lazily on first access.
 */
class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider
) {
    private val logger = CXLogger.forComponent("UserAgentProvider")

    /**
     * The system WebView user agent string.
     *
     * Lazily initialized on first access. May block briefly during first access
     * if WebView needs to be initialized.
     *
     * Example: `Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36
     *          (KHTML, like Gecko) Chrome/119.0.0.0 Mobile Safari/537.36`
     */
    val userAgent: String by lazy {
        try {
            // Any exception falls back to the built string. lazy caches whichever result comes
            // first, so a fallback stays for this instance.
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent, using fallback", e)
            buildFallbackUserAgent()
        }
    }

    /**
     * Volatile so a value set by warmUp on one thread is visible to userAgentOrFallback on
     * another.
     */
    @Volatile
    private var warmedUserAgent: String? = null

    /**
     * Builds a Chrome-like fallback user agent using device information.
     */
    private fun buildFallbackUserAgent(): String {
        val d = deviceInfoProvider.deviceInfo
        // Blank fields get fixed defaults, e.g. "Android 10; Android".
        val osVersion = d.osVersion.ifBlank { "10" }
        val deviceModel = d.model.ifBlank { "Android" }
        val chromeVersion = "131.0.0.0"
        val platform = if (d.isTablet) "" else "Mobile "

        return "Mozilla/5.0 (Linux; Android $osVersion; $deviceModel) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$chromeVersion $platform" +
            "Safari/537.36"
    }

    /**
     * Returns the warmed user agent, or builds a fallback if warmUp() hasn't been called.
     * Does not call WebSettings.getDefaultUserAgent().
     */
    fun userAgentOrFallback(): String {
        return warmedUserAgent ?: buildFallbackUserAgent()
    }

    /**
     * Resolves the user agent and caches it for userAgentOrFallback().
     */
    fun warmUp() {
        // Forces the lazy lookup, which may block while WebView initializes.
        warmedUserAgent = userAgent
    }

    companion object {
        private val singleton = ContextSingleton<UserAgentProvider> { context ->
            UserAgentProvider(context, DeviceInfoProvider.instance(context))
        }

        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}
