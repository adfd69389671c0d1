package io.cloudx.sdk

/**
 * Only load, load failure and click must be implemented; expiry and close default to no-ops.
 */
interface CloudXNativeAdListener {
  fun onNativeAdLoaded(view: CloudXNativeAdView?, ad: CloudXAd)
  fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)
  fun onNativeAdClicked(ad: CloudXAd)
  
  // These should be *optional* callbacks (default no-op)
  fun onNativeAdExpired(ad: CloudXAd) {
    // No-op by default
  }
  
  fun onNativeAdClosed(ad: CloudXAd) {
    // No-op by default
  }
}
