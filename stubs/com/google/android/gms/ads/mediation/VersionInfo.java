// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.mediation.VersionInfo (not served).
package com.google.android.gms.ads.mediation;

public final class VersionInfo {
}
