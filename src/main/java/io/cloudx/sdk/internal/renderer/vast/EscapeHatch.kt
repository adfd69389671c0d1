package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.delay

/**
 * Completion is checked after the delay, so a video finishing during the wait keeps the end card
 * hidden.
 */
internal suspend fun VastFullscreenAd.escapeHatch(ms: Long) {
    delay(ms)
    if (!videoCompleted) uiState.value = uiState.value.copy(isEndCardVisible = true)
}
