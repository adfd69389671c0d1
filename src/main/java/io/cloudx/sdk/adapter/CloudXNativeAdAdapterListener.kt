/*
 * Callback contract for native ad adapters: a load delivers a CloudXNativeAd rather than a View,
 * and errors arrive through the inherited onAdError.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXNativeAd

interface CloudXNativeAdAdapterListener : CloudXAdapterErrorListener {

    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, bundle: Bundle? = null)

    fun onAdImpression(bundle: Bundle? = null)

    fun onAdClicked(bundle: Bundle? = null)

    fun onAdClosed(bundle: Bundle? = null) {}

    fun onAdExpired(bundle: Bundle? = null) {}
}
