package io.cloudx.sdk

import android.content.Context
import android.widget.FrameLayout

/**
 * Extends FrameLayout so an ad view can be placed in a layout like any view; it is also
 * CloudXDestroyable.
 */
abstract class CloudXAdView(context: Context) : FrameLayout(context), CloudXDestroyable {

    /**
     * Starts loading an ad for this ad view.
     */
    abstract fun load()

    /**
     * Starts auto refreshing the ad view.
     */
    abstract fun startAutoRefresh()

    /**
     * Stops auto refreshing the ad view.
     */
    abstract fun stopAutoRefresh()

    /**
     * Sets custom data.
     */
    abstract fun setCustomData(customData: String?)

    /**
     * Sets extra parameter.
     */
    abstract fun setExtraParameter(key: String, value: Any?)

    /**
     * Sets ad placement.
     */
    abstract fun setPlacement(placement: String?)

    /**
     * Ad view listener.
     */
    abstract var listener: CloudXAdViewListener?

    abstract var revenueListener: CloudXAdRevenueListener?
}
