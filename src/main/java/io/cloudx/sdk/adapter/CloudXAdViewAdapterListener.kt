/*
 * Callback contract a view-based ad adapter uses to report load, impression, click, display, hide
 * and errors, each optionally carrying an adapter Bundle.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View

interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {

    fun onAdLoaded(view: View, adapterInfo: Bundle? = null)

    fun onAdImpression(adapterInfo: Bundle? = null)

    fun onAdClicked(adapterInfo: Bundle? = null)

    fun onAdDisplayed(adapterInfo: Bundle? = null)

    fun onAdHidden(adapterInfo: Bundle? = null)

    /**
     * Expand and collapse default to no-ops, so only interested implementers override them.
     */
    fun onAdExpanded(adapterInfo: Bundle? = null) {}

    fun onAdCollapsed(adapterInfo: Bundle? = null) {}
}
