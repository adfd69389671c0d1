// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.mediation.MediationBannerAdCallback (not served).
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback {
}
