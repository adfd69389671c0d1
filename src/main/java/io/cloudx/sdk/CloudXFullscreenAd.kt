package io.cloudx.sdk

import android.app.Activity

/**
 * Base interface for all full screen ad classes
 */
interface CloudXFullscreenAd<T : CloudXFullscreenAdListener> : CloudXDestroyable {
    /**
     * Loads the ad.
     */
    fun load()

    /**
     * Listener
     */
    var listener: T?

    /**
     * Indicates if the ad is already loaded and can be presented to the user.
     */
    fun isAdReady(): Boolean

    /**
     * Ad revenue listener will be called when ad info is available
     */
    var revenueListener: CloudXAdRevenueListener?

    fun show(activity: Activity) {
        // Both short overloads pass nulls to the three-argument show. Implementers only need to
        // provide that one.
        show(activity, null, null)
    }

    fun show(activity: Activity, placement: String?) {
        show(activity, placement, null)
    }

    fun show(activity: Activity, placement: String?, extra: String?)
    fun setExtraParameter(key: String, value: Any?)
}
