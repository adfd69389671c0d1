/*
 * Turns each exposure sample into a visible or not-visible signal for the ad's impression gate.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.flow.FlowCollector

internal class ExposureCollector(
    private val ad: VastFullscreenAd
) : FlowCollector<ViewExposure> {
    override suspend fun emit(value: ViewExposure) {
        // Exposure exactly at the threshold counts as visible, since the check is >=.
        ad.impressionGate.onVisibilityChanged(value.exposedPercentage >= VastFullscreenAd.VIEWABLE_IMPRESSION_VISIBLE_PERCENT)
    }
}
