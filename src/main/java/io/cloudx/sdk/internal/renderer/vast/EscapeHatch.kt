/*
 * Lets callers pass the escape-hatch delay as raw milliseconds.
 */
package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration.Companion.milliseconds

internal suspend fun VastFullscreenAd.escapeHatch(ms: Long) {
    escapeHatch(ms.milliseconds)
}
