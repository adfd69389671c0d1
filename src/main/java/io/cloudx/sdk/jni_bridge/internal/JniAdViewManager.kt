/*
 * Keeps banner or MREC ad views keyed by ad unit id and shows them in one full-screen FrameLayout
 * overlay laid over the activity's content. createAdView builds the overlay once, moves it to the
 * window of the activity passed in, creates or reuses the ad view, applies settings queued for
 * that id, loads it and places it by gravity. Placement, custom data and extra parameters set
 * before a view exists wait in pending maps until createAdView drains them. A set of ids with
 * auto-refresh turned off is read by createAdView, show and load, so stopAutoRefresh may come
 * before or after creation. Every public method must run on the main thread.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.AdViewPosition

/**
 * @param isMrec false for Banner, true for Mrec
 */
@Suppress("PropertyName")
internal class JniAdViewManager @JvmOverloads constructor(
    private val isMrec: Boolean = false,
) {

    /**
     * Used only to label log messages.
     */
    private val adFormatName = if (isMrec) "MREC" else "BANNER"

    private val logger: CloudXLogger = CXLogger.forComponent("JniBannerManager")

    /**
     * Set on the first createAdView; other methods reach it only after finding an entry in
     * adViewMap, which only createAdView adds, so it is initialized by then.
     */
    private lateinit var rootView: FrameLayout

    /**
     * Stays true once the overlay has been attached, so a move to another activity is found by
     * comparing decor views instead.
     */
    private var isContentViewAdded = false

    /**
     * Banner or Mrec view per adUnitId
     */
    internal val adViewMap = mutableMapOf<String, CloudXAdView>()

    /**
     * Ids on which stopAutoRefresh was called, kept even when no view exists yet; only
     * startAutoRefresh and destroy remove an id.
     */
    private val disabledAutoRefreshAdUnitIds = mutableSetOf<String>()

    /**
     * Values given before the ad view exists; createAdView removes each one as it applies it, so
     * it is used once.
     */
    private val pendingPlacements = mutableMapOf<String, String>()
    private val pendingCustomData = mutableMapOf<String, String>()
    /**
     * A null value deletes one key, and an id whose map becomes empty is removed.
     */
    internal val pendingExtraParameters = mutableMapOf<String, MutableMap<String, Any?>>()

    private fun addRootViewToContentView(activity: Activity) {
        // MATCH_PARENT both ways, so the root layer covers the whole content area and places the ad by
        // gravity.
        activity.addContentView(rootView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        isContentViewAdded = true
    }

    /**
     * The overlay stays GONE until createAdView adds an ad view, and is non-clickable so touches
     * outside the ad reach the app.
     */
    private fun setRootView(activity: Activity): FrameLayout =
        FrameLayout(activity.applicationContext).apply {
            // Initially make this view invisible
            visibility = View.GONE

            // Make the root view non-clickable to allow touch events to pass through
            isClickable = false
        }.also {
            rootView = it
        }

    fun createAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        checkUiThread()

        if (!::rootView.isInitialized) {
            setRootView(activity)
        }

        val parsedPosition = AdViewPosition.fromString(position)

        // The root layer is attached to the content view of the activity passed in; when another
        // activity comes, it moves there with the ad views it holds.
        if (!isContentViewAdded || rootView.rootView !== activity.window.decorView) {
            (rootView.parent as? ViewGroup)?.removeView(rootView)
            // The old parent is detached first, since adding a view that still has a parent throws
            // IllegalStateException.
            addRootViewToContentView(activity)
        }

        // For an id already in the map the existing view is reused, so listener, revenue listener
        // and background are set only on the first call; later calls keep the first listeners.
        val view = adViewMap[adUnitId] ?: (if (isMrec) {
            CloudX.createMREC(activity, adUnitId)
        } else {
            CloudX.createBanner(activity, adUnitId)
        }).apply {
            this.listener = listener
            this.revenueListener = revenueListener
            visibility = View.GONE
            setBackgroundColor(Color.parseColor("#50FFFFFF"))
            adViewMap[adUnitId] = this
        }

        // Ensure the CloudXAdView itself is invisible
        view.visibility = View.GONE

        // Queued values are applied before load() so the first request already carries them.
        pendingPlacements.remove(adUnitId)?.let { placement ->
            logger.i("Applying pending $adFormatName placement for $adUnitId: $placement")
            view.setPlacement(placement)
        }

        pendingCustomData.remove(adUnitId)?.let { customData ->
            logger.i("Applying pending $adFormatName custom data for $adUnitId")
            view.setCustomData(customData)
        }

        pendingExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            logger.i("Applying pending $adFormatName extra parameter for $adUnitId: $key=$value")
            view.setExtraParameter(key, value)
        }

        // Runs on every createAdView call, also when the view is reused; stopping refresh
        // afterwards keeps a disabled id from refreshing after this load.
        view.load()

        // If we're not supposed to automatically refresh,
        // then stop the auto-refresh on the CloudXAdView again.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            view.stopAutoRefresh()
        }

        // Takes out this ad unit's view if it is already there, so it is added again at the new
        // position; other ad units' views stay.
        rootView.removeView(view)

        logger.i("createAdView for $adFormatName called with position: $position")

        // WRAP_CONTENT lets gravity place the ad inside the full-screen overlay; the when has no
        // else, so a new AdViewPosition value needs its own branch here.
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = when (parsedPosition) {
                AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
                AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
                AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
                AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
            }
        }

        // Set root view visible when adding a banner view
        rootView.visibility = View.VISIBLE
        rootView.addView(view, layoutParams)
    }

    /**
     * Clears all state for the id, disabled refresh included, so a view recreated later with the
     * same id refreshes on show unless stopAutoRefresh is called again.
     */
    fun destroy(adUnitId: String) {
        checkUiThread()

        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        pendingPlacements.remove(adUnitId)
        pendingCustomData.remove(adUnitId)
        pendingExtraParameters.remove(adUnitId)

        adViewMap.remove(adUnitId)?.let { adView ->
            // Remove the ad view from the root view.
            rootView.removeView(adView)

            // If there are no more children, set root view as invisible
            if (rootView.childCount == 0) {
                rootView.visibility = View.GONE
            }
            // The view is detached from the overlay before it is destroyed.
            adView.destroy()
        }
    }

    fun hide(adUnitId: String) {
        checkUiThread()

        val view = adViewMap[adUnitId]
        if (view == null) {
            logger.w("Hide called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        view.visibility = View.GONE
        // The id is not added to the disabled set, so the next show starts auto-refresh again.
        view.stopAutoRefresh()
    }

    fun load(adUnitId: String) {
        checkUiThread()

        val view = adViewMap[adUnitId]
        if (view == null) {
            logger.w("load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // A manual load is done only when auto-refresh is off for this id; otherwise nothing is
        // loaded and only a warning is logged, worded by whether the view is hidden.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            view.load()
        } else {
            // We only allow calling load if auto-refresh is disabled
            if (view.visibility == View.GONE) {
                logger.w("You must stop auto-refresh if you want to manually load $adFormatName ads.")
            } else {
                logger.w("Auto-refresh will resume when the $adFormatName ad is shown. You should only call load() if you explicitly pause auto-refresh.")
            }
        }
    }

    fun setCustomData(adUnitId: String, customData: String?) {
        checkUiThread()
        // With a view present the value, null included, goes straight to it; without one a null
        // clears the queued value instead of storing it.
        when (val view = adViewMap[adUnitId]) {
            null -> {
                if (customData != null) {
                    logger.i("Queueing $adFormatName custom data for $adUnitId")
                    pendingCustomData[adUnitId] = customData
                } else {
                    logger.i("Clearing pending $adFormatName custom data for $adUnitId")
                    pendingCustomData.remove(adUnitId)
                }
            }

            else -> view.setCustomData(customData)
        }
    }

    fun setExtraParameter(adUnitId: String, key: String, value: Any?) {
        checkUiThread()

        when (val view = adViewMap[adUnitId]) {
            null -> {
                if (value != null) {
                    logger.i("Queueing $adFormatName extra parameter for $adUnitId: $key=$value")
                    val extras = pendingExtraParameters.getOrPut(adUnitId) { mutableMapOf() }
                    extras[key] = value
                } else {
                    logger.i("Clearing pending $adFormatName extra parameter for $adUnitId: $key")
                    pendingExtraParameters[adUnitId]?.remove(key)
                    // isNullOrEmpty covers both an id with no map and a map left empty by the
                    // removal above.
                    if (pendingExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingExtraParameters.remove(adUnitId)
                    }
                }

            }

            else -> view.setExtraParameter(key, value)
        }
    }

    fun setPlacement(adUnitId: String, placement: String?) {
        checkUiThread()
        when (val view = adViewMap[adUnitId]) {
            null -> {
                if (placement != null) {
                    logger.i("Queueing $adFormatName placement for $adUnitId: $placement")
                    pendingPlacements[adUnitId] = placement
                } else {
                    logger.i("Clearing pending $adFormatName placement for $adUnitId")
                    pendingPlacements.remove(adUnitId)
                }
            }

            else -> view.setPlacement(placement)
        }
    }

    /**
     * Does not attach or load; createAdView must have run for this id, otherwise only a warning is
     * logged.
     */
    fun show(adUnitId: String) {
        checkUiThread()

        val view = adViewMap[adUnitId]
        if (view == null) {
            logger.w("Show called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Make the ad view visible
        view.visibility = View.VISIBLE

        // Only start auto-refresh for this banner if the publisher hasn't explicitly
        // asked us not to.
        if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            // Auto-refresh starts here, not in createAdView, so an ad refreshes only after it is
            // shown.
            view.startAutoRefresh()
        }
    }

    fun startAutoRefresh(adUnitId: String) {
        checkUiThread()

        // The flag is cleared even with no view, so a later createAdView and show refresh
        // normally.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        adViewMap[adUnitId]?.startAutoRefresh()
            ?: logger.w("startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
    }

    fun stopAutoRefresh(adUnitId: String) {
        checkUiThread()

        // Recorded even with no view, so a later createAdView stops refresh right after its load
        // and show never starts it.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        adViewMap[adUnitId]?.stopAutoRefresh()
            ?: logger.w("stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
    }


    companion object {
        /**
         * check throws IllegalStateException off the main thread; every public method calls it
         * first, so the maps are touched by one thread only.
         */
        private fun checkUiThread() {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the Android main thread." }
        }
    }
}
