/*
 * Plugs the rewarded format into the shared fullscreen ad base class by overriding createManager.
 * The ad unit id is first checked against the SDK config, and only a valid result reaches the
 * rewarded manager factory.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.fullscreen.CXFullscreenAd
import io.cloudx.sdk.internal.config.validateRewardedAdUnit
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess

internal class CXRewardedAd(
    adUnitId: String
) : CXFullscreenAd<CloudXRewardedListener, RewardedManager>(
    adUnitId, "CXRewardedAd", "RewardedManager", CloudXAdFormat.REWARDED
), CloudXRewardedAd {

    /**
     * A validation failure is returned unchanged, so no manager is built. On success the factory
     * gets the validated value, not the raw id, plus the extras supplier.
     */
    override fun createManager(
        sdkContext: CXSdkContext,
        pubBidRequestExtras: () -> Map<String, Any>,
    ): CXResult<RewardedManager> = when (val result = sdkContext.config.validateRewardedAdUnit(adUnitId)) {
        is CXResult.Success -> sdkContext.rewardedManagerFactory
            .createRewardedManager(result.value, pubBidRequestExtras).toSuccess()
        is CXResult.Failure -> result
    }
}
