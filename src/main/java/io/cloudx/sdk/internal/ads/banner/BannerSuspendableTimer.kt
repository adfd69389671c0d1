package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The banner refresh countdown. Time counts only while auto refresh is enabled and the banner is
 * visible; after a failed load the visibility check is bypassed, so a retry is not held back by a
 * hidden banner.
 */
internal class BannerSuspendableTimer(
    bannerVisibility: StateFlow<Boolean>,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    private val autoRefreshEnabled = MutableStateFlow(true)
    private val bypassVisibilityCheck = MutableStateFlow(false)

    private val isCounting = combine(
        autoRefreshEnabled,
        bypassVisibilityCheck,
        bannerVisibility,
    ) { enabled, bypass, visible -> enabled && (bypass || visible) }

    val isAutoRefreshEnabled: Boolean
        get() = autoRefreshEnabled.value

    fun resume() {
        autoRefreshEnabled.value = true
    }

    fun pause() {
        autoRefreshEnabled.value = false
    }

    fun setBypassVisibilityCheck(bypass: Boolean) {
        bypassVisibilityCheck.value = bypass
    }

    /**
     * Returns once [millis] of counting time have passed. A pause keeps the time already counted,
     * so for 30000 ms with a pause after 10000 ms, 20000 ms remain after resuming.
     */
    suspend fun awaitTimeout(millis: Long) {
        var remaining = millis
        while (remaining > 0) {
            isCounting.first { it }
            val start = timeProvider.uptimeMillis()
            withTimeoutOrNull(remaining) { isCounting.first { !it } } ?: return
            remaining -= timeProvider.uptimeMillis() - start
        }
    }

    fun destroy() {
        pause()
    }
}
