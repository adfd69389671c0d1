/*
 * Interstitial form of CXFullscreenAd: it supplies only the manager factory, while the base class
 * handles waiting for initialization, listeners, and routing of load and show.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.fullscreen.CXFullscreenAd
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess

/**
 * The interstitial returned by CloudX.createInterstitial; it follows the same flow as CXRewardedAd.
 */
internal class CXInterstitialAd(
    adUnitId: String
) : CXFullscreenAd<CloudXInterstitialListener, InterstitialManager>(
    adUnitId, "CXInterstitialAd", "InterstitialManager", CloudXAdFormat.INTERSTITIAL
), CloudXInterstitialAd {

    /**
     * A validation failure is passed through unchanged, so the base class caches it and reports it
     * on later load and show calls; on success, the factory builds the manager around the extras
     * provider.
     */
    override fun createManager(
        sdkContext: CXSdkContext,
        pubBidRequestExtras: () -> Map<String, Any>,
    ): CXResult<InterstitialManager> = when (val result = sdkContext.config.validateInterstitialAdUnit(adUnitId)) {
        is CXResult.Success -> sdkContext.interstitialManagerFactory
            .createInterstitialManager(result.value, pubBidRequestExtras).toSuccess()
        is CXResult.Failure -> result
    }
}
