package io.cloudx.sdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread

/**
 * A view container for displaying a native ad. It inflates the layout given by the
 * [CloudXNativeAdViewBinder] and resolves the asset views by the binder's ids.
 */
class CloudXNativeAdView(
  context: Context,
  private val binder: CloudXNativeAdViewBinder
) : FrameLayout(context) {

  /**
   * Set only during construction; any asset view stays null if its id is 0, missing or of the
   * wrong type.
   */
  private var mainView: View? = null
  private var titleView: TextView? = null
  private var bodyView: TextView? = null
  private var advertiserView: TextView? = null
  private var mediaContentViewGroup: ViewGroup? = null
  private var optionsContentViewGroup: ViewGroup? = null
  private var iconView: ImageView? = null
  private var callToActionView: View? = null
  private var starRatingContentViewGroup: ViewGroup? = null

  init {
    // With attachToRoot false, inflate returns the layout root itself, so it is added exactly once
    // here and the parent still supplies layout params.
    mainView = LayoutInflater.from(context).inflate(binder.layoutResourceId, this, false).also { view ->
      addView(view)
      resolveViews(view)
    }
  }

  // An id of 0 or a view of another type resolves to null.
  private inline fun <reified T : View> resolveAs(
    id: Int,
    view: View
  ): T? {
    // An id of 0 means the binder left this asset unset, so no lookup is made.
    return if (id == 0) {
      null
    } else {
      // The cast with as? turns a view of the wrong type into null instead of throwing
      // ClassCastException.
      view.findViewById<View>(id) as? T
    }
  }

  /**
   * Runs once from init, so a field whose lookup fails stays null.
   */
  private fun resolveViews(
    view: View
  ) {
    resolveAs<TextView>(binder.titleTextViewId, view)
      ?.also { titleView = it }

    resolveAs<TextView>(binder.bodyTextViewId, view)
      ?.also { bodyView = it }

    // Resolved as a plain View so any view type can be the call to action; prepareForReuse clears
    // its text only when it is a TextView.
    resolveAs<View>(binder.callToActionButtonId, view)
      ?.also { callToActionView = it }

    resolveAs<ImageView>(binder.iconImageViewId, view)
      ?.also { iconView = it }

    resolveAs<ViewGroup>(binder.mediaContentViewGroupId, view)
      ?.also { mediaContentViewGroup = it }

    resolveAs<ViewGroup>(binder.optionsContentViewGroupId, view)
      ?.also { optionsContentViewGroup = it }

    resolveAs<TextView>(binder.advertiserTextViewId, view)
      ?.also { advertiserView = it }

    resolveAs<ViewGroup>(binder.starRatingContentViewGroupId, view)
      ?.also { starRatingContentViewGroup = it }
  }

  /*
    Clears the texts and icon and removes the children of the content groups,
    so the view can be reused for another ad.
   */
  fun prepareForReuse() {
    // Only content is cleared; the main view and the resolved asset views stay bound.
    titleView?.text = null
    bodyView?.text = null
    advertiserView?.text = null

    iconView?.setImageDrawable(null)
    (callToActionView as? TextView)?.text = null

    // Removes the children, not the groups themselves, so the same containers take the next ad's
    // content.
    mediaContentViewGroup?.removeAllViews()
    optionsContentViewGroup?.removeAllViews()
    starRatingContentViewGroup?.removeAllViews()
  }

  /**
   * Returns the view inflated from the binder's layout.
   */
  @MainThread
  fun getMainView(): View? = mainView

  /**
   * Returns the TextView for the native ad title, or null if none was resolved.
   */
  @MainThread
  fun getTitleView(): TextView? = titleView

  /**
   * Returns the TextView for the native ad body text, or null if none was resolved.
   */
  @MainThread
  fun getBodyView(): TextView? = bodyView

  /**
   * Returns the TextView for the native ad advertiser text, or null if none was resolved.
   */
  @MainThread
  fun getAdvertiserView(): TextView? = advertiserView

  /**
   * Returns the ViewGroup for media content placement, or null if none was resolved.
   */
  @MainThread
  fun getMediaContentViewGroup(): ViewGroup? = mediaContentViewGroup

  /**
   * Returns the ViewGroup for ad choices placement, or null if none was resolved.
   */
  @MainThread
  fun getOptionsContentViewGroup(): ViewGroup? = optionsContentViewGroup

  /**
   * Returns the ImageView for the native ad icon, or null if none was resolved.
   */
  @MainThread
  fun getIconView(): ImageView? = iconView

  /**
   * Returns the View for the native ad's call to action, or null if none was resolved.
   */
  @MainThread
  fun getCallToActionView(): View? = callToActionView

  /**
   * Returns the ViewGroup for star rating content placement, or null if none was resolved.
   */
  @MainThread
  fun getStarRatingContentViewGroup(): ViewGroup? = starRatingContentViewGroup
}
