/*
 * Callbacks a full-screen adapter makes to report loading and each lifecycle step; every one takes
 * an adapter-info bundle that defaults to null.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle

interface CloudXInterstitialAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(adapterInfo: Bundle? = null)
    fun onAdDisplayed(adapterInfo: Bundle? = null)
    fun onAdImpression(adapterInfo: Bundle? = null)
    fun onAdClicked(adapterInfo: Bundle? = null)
    fun onAdHidden(adapterInfo: Bundle? = null)
}
