/*
 * Interstitial manager that hands every call to a shared FullscreenAdManager and only maps
 * interstitial wrapper events onto the common fullscreen events. The listener properties keep
 * their own value and push each change into the shared manager, which holds its own copy.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

internal class InterstitialManager(
    adUnitId: String,
    adLoader: AdLoader<InterstitialAdapterWrapper>,
) : CloudXInterstitialAd {

    /**
     * The setter runs only on assignment, not for the initial null, so reaching
     * fullscreenAdManager, which is declared further down, is not a problem here.
     */
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    /**
     * The lambda is an extension on the wrapper event, so `this` is the event; the CloudXAd
     * argument goes unused.
     */
    private val fullscreenAdManager = FullscreenAdManager(
        TAG, adUnitId, CloudXAdFormat.INTERSTITIAL, adLoader,
        { _ ->
            when (this) {
                is InterstitialAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                is InterstitialAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                is InterstitialAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                is InterstitialAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression
                else -> null // Load and Error publish nothing
            }
        }
    )

    override fun destroy() = fullscreenAdManager.destroy()
    override fun isAdReady() = fullscreenAdManager.isAdReady()
    override fun load() = fullscreenAdManager.load()
    /**
     * The shared manager only logs and drops extras; they reach the auction through the provider
     * passed in when this manager was created.
     */
    override fun setExtraParameter(key: String, value: Any?) = fullscreenAdManager.setExtraParameter(key, value)
    override fun show(activity: Activity, placement: String?, customData: String?) =
        fullscreenAdManager.show(activity, placement, customData)

    private companion object {
        private const val TAG = "InterstitialManager"
    }
}
