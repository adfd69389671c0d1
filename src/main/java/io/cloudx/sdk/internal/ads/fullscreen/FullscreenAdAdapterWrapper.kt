package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

/**
 * Adds show and a readiness check to CXAdapterWrapper for full-screen formats. The activity must
 * not be null, but both ids may be null.
 */
internal interface FullscreenAdAdapterWrapper<Event> : CXAdapterWrapper {

    val event: SharedFlow<Event>

    /**
     * Shows an ad if it is ready (`isAdReady() == true`).
     *
     * @param activity Activity to show the ad in.
     * @param placement Optional placement.
     * @param customData Optional custom data.
     */
    fun show(activity: Activity, placement: String?, customData: String?)

    fun isAdReady(): Boolean
}
