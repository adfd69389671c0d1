/*
 * Tracks whether a fullscreen ad has loaded and is still fresh, and gates showing and destroying
 * it. markAdLoaded stamps the load time, and isAdReady and show compare that stamp against ttl.
 * Both clear the stamp once it has expired, and show also clears it once the ad is used, so each
 * load is shown at most once. destroy runs once: it reports the leak metric if no terminal event
 * was delivered, then releases the ad.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal class FullscreenBidAdapterDelegate(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakMetricName: String,
    private val ttl: Duration,
    private val timeProviderService: TimeProviderService,
) {

    @Volatile
    private var loadedAtMillis: Long? = null

    @Volatile
    private var destroyed = false

    @Volatile
    private var terminalDelivered = false

    /**
     * Age is the time provider's current value minus the stamp, read as milliseconds. For example,
     * an ad loaded at 1000 with a one-hour ttl expires once the current time reaches 3_601_000.
     */
    private fun isLoadedAdExpired(loadedAt: Long): Boolean {
        return (timeProviderService.currentTime() - loadedAt).milliseconds >= ttl
    }

    fun clearAdLoaded() {
        loadedAtMillis = null
    }

    @Synchronized
    fun destroy() {
        if (destroyed) return
        destroyed = true
        // The leak metric is skipped only if markTerminalDelivered was called before destroy.
        if (!terminalDelivered) {
            rendererTelemetry.track(leakMetricName)
        }
        clearAdLoaded()
        fullscreenAd.destroy()
    }

    fun isAdReady(): Boolean {
        val loadedAt = loadedAtMillis ?: return false
        if (isLoadedAdExpired(loadedAt)) {
            loadedAtMillis = null
            return false
        }
        return true
    }

    fun load() {
        fullscreenAd.load()
    }

    fun markAdLoaded() {
        loadedAtMillis = timeProviderService.currentTime()
    }

    fun markTerminalDelivered() {
        terminalDelivered = true
    }

    fun show(): CloudXErrorCode? {
        val errorCode = when (val loadedAt = loadedAtMillis) {
            null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            else -> if (isLoadedAdExpired(loadedAt)) CloudXErrorCode.ADAPTER_AD_EXPIRED else null
        }
        if (errorCode == null) {
            fullscreenAd.show()
        }
        clearAdLoaded()
        return errorCode
    }

    companion object {
        val FULLSCREEN_AD_TTL: Duration = 1.hours
    }
}

/** Five seconds; used whenever no usable delay is supplied. */
internal val DEFAULT_CLOSE_BUTTON_DELAY: Duration = 5.seconds

/**
 * Null, or an infinite duration, falls back to the five-second default; otherwise the given value
 * is returned (zero or negative means the close button shows at once).
 */
internal fun resolveCloseButtonDelay(delay: Duration?): Duration =
    delay?.takeIf { it.isFinite() } ?: DEFAULT_CLOSE_BUTTON_DELAY
