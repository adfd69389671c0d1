/*
 * Suspends while the tracker's exposure flow runs, forwarding each sample through
 * ExposureCollector.
 */
package io.cloudx.sdk.internal.renderer.vast

internal suspend fun VastFullscreenAd.feedVisibility() {
    visibilityTracker.exposure.collect(ExposureCollector(this))
}
