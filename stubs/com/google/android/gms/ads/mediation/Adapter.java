// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.mediation.Adapter (not served):
// the base class of a mediation adapter (custom event) that the SDK creates by class name.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import java.util.List;

public abstract class Adapter {
    public abstract void initialize(Context context,
                                    InitializationCompleteCallback initializationCompleteCallback,
                                    List<MediationConfiguration> mediationConfigurations);

    public abstract VersionInfo getSDKVersionInfo();

    public abstract VersionInfo getVersionInfo();

    /** An adapter that does not serve banners keeps this: the load fails. */
    public void loadBannerAd(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                             MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        callback.onFailure(new com.google.android.gms.ads.AdError(0, getClass().getName() + " does not support banner ads"));
    }
}
