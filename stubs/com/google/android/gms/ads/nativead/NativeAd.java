// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.nativead.NativeAd (not served):
// a loaded native ad; the project only passes it through to NativeAdView.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
