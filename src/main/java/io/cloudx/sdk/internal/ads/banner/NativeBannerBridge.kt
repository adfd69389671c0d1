package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.nativead.NativeImageAssetBinder
import io.cloudx.sdk.internal.ads.nativead.NativeInBannerBinders
import io.cloudx.sdk.toCloudXError

/**
 * Ad-view adapter that renders a native ad inside a banner container:
 *
 *  1. Builds a `CloudXNativeAdAdapterParams` from the ad-view params,
 *     marking standard-size loads as banner-hosted
 *     (`is_native_banner = true`) and passing the container's target
 *     size in the local extras.
 *  2. Calls the caller-supplied [CloudXNativeAdAdapterFactory] to
 *     instantiate the downstream [CloudXNativeAdAdapter], and loads it.
 *  3. On native ad load, populates a [CloudXNativeAdView] using
 *     [NativeInBannerBinders], chosen by the banner container's
 *     `adViewAdapterParams.adViewSize`, and forwards the populated
 *     view to the caller's [CloudXAdViewAdapterListener.onAdLoaded].
 *  4. Maps native-side listener callbacks back to ad-view listener
 *     callbacks on the main thread.
 *
 * Communicates with the downstream native adapter exclusively through the
 * abstract [CloudXNativeAdAdapter] / [CloudXNativeAdAdapterParams] /
 * [CloudXNativeAdAdapterListener] contracts.
 */
public class NativeBannerBridge(
  private val adViewParams: CloudXAdViewAdapterParams,
  private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

  private var nativeAdapter: CloudXNativeAdAdapter? = null
  /**
   * Created only when a callback first arrives off the main thread.
   */
  private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

  override fun load(params: CloudXAdapterLoadParams) {
    val bannerListener: CloudXAdViewAdapterListener = adViewParams.listener
    val nativeParams = buildNativeParams(object : CloudXNativeAdAdapterListener {
      override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, auxiliaryBundle: Bundle?) {
        runOnMain {
          // Uses the same size rule as the native-banner flag: standard size gets the compact
          // layout, every other size the MREC layout.
          val binder = selectBinder(adViewParams.adViewSize)
          val container = CloudXNativeAdView(adViewParams.context, binder)
          populateAssets(container, nativeAd)
          // Only the title, body, call-to-action and icon views that exist in the chosen layout
          // are registered as clickable. A failed registration is reported as an error instead of
          // a loaded view.
          val ok = nativeAd.prepareForInteraction(
            clickableViews = listOfNotNull(
              container.getTitleView(),
              container.getBodyView(),
              container.getCallToActionView(),
              container.getIconView(),
            ),
            container = container,
          )
          if (ok) {
            bannerListener.onAdLoaded(container, auxiliaryBundle)
          } else {
            adViewParams.logger.e("Native ad failed to register for interaction")
            bannerListener.onAdError(
              CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                description = "Native ad failed to register for interaction",
              ),
            )
          }
        }
      }

      override fun onAdError(error: CloudXError, auxiliaryBundle: Bundle?) {
        runOnMain { bannerListener.onAdError(error, auxiliaryBundle) }
      }

      override fun onAdExpired(auxiliaryBundle: Bundle?) {
        // Surface expiry as an adapter error so the caller knows nothing is showing.
        runOnMain {
          bannerListener.onAdError(
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(description = "Native ad expired"),
            auxiliaryBundle,
          )
        }
      }

      override fun onAdImpression(auxiliaryBundle: Bundle?) {
        runOnMain {
          // One native impression produces both banner callbacks, displayed first and then
          // impression.
          bannerListener.onAdDisplayed(auxiliaryBundle)
          bannerListener.onAdImpression(auxiliaryBundle)
        }
      }

      override fun onAdClicked(auxiliaryBundle: Bundle?) {
        runOnMain { bannerListener.onAdClicked(auxiliaryBundle) }
      }

      override fun onAdClosed(auxiliaryBundle: Bundle?) {
        // Treat onAdClosed as a hide signal for the banner.
        runOnMain { bannerListener.onAdHidden(auxiliaryBundle) }
      }
    })
    val adapter = nativeFactory.create(nativeParams)
    // Kept before load runs, so destroy() can release it, also from a callback during load.
    nativeAdapter = adapter
    adapter.load(params)
  }

  override fun destroy() {
    nativeAdapter?.destroy()
    nativeAdapter = null
  }

  private fun buildNativeParams(
    listener: CloudXNativeAdAdapterListener,
  ): CloudXNativeAdAdapterParams {
    // Copies serverExtras so the flag never leaks into the caller's own Bundle.
    val enrichedServerExtras = Bundle(adViewParams.serverExtras).apply {
      // Only mark this load as native-banner when the banner size is the
      // standard size. Other sizes (e.g. an MREC hosting native) leave the
      // extra unset.
      if (adViewParams.adViewSize == CloudXAdViewSize.Standard) {
        putBoolean(KEY_IS_NATIVE_BANNER, true)
      }
    }
    // Pass the target rendering size to adapters so they can request
    // creatives sized for the container.
    val enrichedLocalExtras = adViewParams.localExtras + mapOf(
      KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
      KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h,
    )
    // In the local extras, the container width and height replace any caller values under the same
    // keys.
    return AdapterParamsFactory.createNativeParams(
      context = adViewParams.context,
      adUnitId = adViewParams.adUnitId,
      adm = adViewParams.adm,
      serverExtras = enrichedServerExtras,
      localExtras = enrichedLocalExtras,
      listener = listener,
      logTag = "NativeInBannerBridge",
    )
  }

  private fun populateAssets(container: CloudXNativeAdView, ad: CloudXNativeAd) {
    // Slots the chosen binder does not provide are null and skipped.
    container.getTitleView()?.text = ad.title
    container.getBodyView()?.text = ad.body
    container.getAdvertiserView()?.text = ad.advertiser
    (container.getCallToActionView() as? TextView)?.text = ad.callToAction

    // Hides the icon slot whenever binding reports false, so an empty image never takes up space.
    if (!NativeImageAssetBinder.bind(container.getIconView(), ad.icon)) {
      container.getIconView()?.visibility = View.GONE
    }

    ad.mediaView?.let { media ->
      reparent(media, container.getMediaContentViewGroup())
    }
    ad.optionsView?.let { options ->
      reparent(options, container.getOptionsContentViewGroup())
    }
  }

  /**
   * Detaches the view from any previous parent first, because Android's addView throws if the view
   * still has one. A null slot means the layout has no place for this asset, so it is silently
   * skipped.
   */
  private fun reparent(view: View, parent: ViewGroup?) {
    if (parent == null) return
    (view.parent as? ViewGroup)?.removeView(view)
    // Clears the slot so it holds only this asset, even when the same container is populated
    // twice.
    parent.removeAllViews()
    parent.addView(view)
  }

  internal fun selectBinder(size: CloudXAdViewSize): CloudXNativeAdViewBinder {
    return if (size == CloudXAdViewSize.Standard) {
      NativeInBannerBinders.compact()
    } else {
      // Any other size uses the MREC binder.
      NativeInBannerBinders.mrec()
    }
  }

  private fun runOnMain(block: () -> Unit) {
    // Runs inline when already on the main thread, so callbacks there arrive synchronously and in
    // order. From any other thread the block is posted and runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
  }

  public companion object {
    /**
     * Bundle key the bridge puts into `serverExtras` for standard-size
     * banner loads. The downstream native adapter can branch on
     * `extras.getBoolean(KEY_IS_NATIVE_BANNER, false)` to know it's
     * being driven from inside a banner container. Other sizes leave
     * the flag unset.
     */
    public const val KEY_IS_NATIVE_BANNER: String = "is_native_banner"
    public const val KEY_CONTAINER_TARGET_WIDTH: String = "cloudx_container_target_width"
    public const val KEY_CONTAINER_TARGET_HEIGHT: String = "cloudx_container_target_height"
  }
}
