// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdFormat (not served).
package com.google.android.gms.ads;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE
}
