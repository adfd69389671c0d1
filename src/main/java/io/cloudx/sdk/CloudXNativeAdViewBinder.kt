/*
 * Holds the layout resource and asset view ids that CloudXNativeAdView inflates and looks up. The
 * constructor is private, so callers go through the nested Builder: pass the layout, chain
 * optional id setters, then call build. Any id left unset stays 0, which the native ad view
 * resolves to a null view.
 */
package io.cloudx.sdk

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * Assigns the layout and the asset view ids used by a [CloudXNativeAdView].
 * Ids left at 0 are not resolved.
 *
 * @param layoutResourceId the layout inflated by the [CloudXNativeAdView]
 */
class CloudXNativeAdViewBinder private constructor(
  val layoutResourceId: Int,
  val titleTextViewId: Int,
  val bodyTextViewId: Int,
  val callToActionButtonId: Int,
  val iconImageViewId: Int,
  val mediaContentViewGroupId: Int,
  val optionsContentViewGroupId: Int,
  val advertiserTextViewId: Int,
  val starRatingContentViewGroupId: Int
) {
  /**
   * The layout id is fixed when the Builder is created; every other id is optional.
   */
  class Builder(
    @LayoutRes private val layoutResourceId: Int,
  ) {
    /**
     * A default of 0 means the matching asset is skipped, e.g. omitting setIconImageViewId leaves
     * the ad view's icon null.
     */
    private var titleTextViewId: Int = 0
    private var bodyTextViewId: Int = 0
    private var callToActionButtonId: Int = 0
    private var iconImageViewId: Int = 0
    private var mediaContentViewGroupId: Int = 0
    private var optionsContentViewGroupId: Int = 0
    private var advertiserTextViewId: Int = 0
    private var starRatingContentViewGroupId: Int = 0

    /**
     * Each setter returns this Builder so calls chain; calling one twice keeps the last value.
     */
    fun setTitleTextViewId(@IdRes titleTextViewId: Int): Builder =
      apply { this.titleTextViewId = titleTextViewId }

    fun setBodyTextViewId(@IdRes bodyTextViewId: Int): Builder =
      apply { this.bodyTextViewId = bodyTextViewId }

    fun setCallToActionButtonId(@IdRes callToActionButtonId: Int): Builder =
      apply { this.callToActionButtonId = callToActionButtonId }

    fun setIconImageViewId(@IdRes iconImageViewId: Int): Builder =
      apply { this.iconImageViewId = iconImageViewId }

    fun setMediaContentViewGroupId(@IdRes mediaContentViewGroupId: Int): Builder =
      apply { this.mediaContentViewGroupId = mediaContentViewGroupId }

    fun setOptionsContentViewGroupId(@IdRes optionsContentViewGroupId: Int): Builder =
      apply { this.optionsContentViewGroupId = optionsContentViewGroupId }

    fun setAdvertiserTextViewId(@IdRes advertiserTextViewId: Int): Builder =
      apply { this.advertiserTextViewId = advertiserTextViewId }

    fun setStarRatingContentViewGroupId(@IdRes starRatingContentViewGroupId: Int): Builder =
      apply { this.starRatingContentViewGroupId = starRatingContentViewGroupId }

    /**
     * Copies the current Int values, so later setter calls do not change an already built binder.
     */
    fun build(): CloudXNativeAdViewBinder =
      CloudXNativeAdViewBinder(
        layoutResourceId,
        titleTextViewId,
        bodyTextViewId,
        callToActionButtonId,
        iconImageViewId,
        mediaContentViewGroupId,
        optionsContentViewGroupId,
        advertiserTextViewId,
        starRatingContentViewGroupId,
      )
  }
}
