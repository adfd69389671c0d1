/*
 * Acts as a Google Mobile Ads mediation adapter that loads an anchored adaptive banner through an
 * Ad Manager view and reports the result to the mediation callback. initialize accepts setup only
 * for an Activity context with at least one readable banner configuration. loadBannerAd stores the
 * load callback, reads the ad unit id, builds the view on first use and requests an ad. The
 * listener forwards success or failure to that callback, and getView hands back the same view.
 * onDestroy clears the shared fields.
 */
package belvirex.pop.bubblegames.customads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.ArrayList;
import java.util.List;

public class LDAdmobCustomEventBanner_GAM1 extends Adapter implements MediationBannerAd {
    // Server parameter key holding the ad unit id.
    private static final String SAMPLE_AD_UNIT_KEY = "parameter";
    /**
     * Each loadBannerAd call overwrites this, and the listener reads it only when an event
     * arrives, so results go to the latest caller.
     */
    private MediationAdLoadCallback <MediationBannerAd, MediationBannerAdCallback > curCallBack;

    /**
     * Built once and reused across loads; null until the first load with a non-empty id, and again
     * after onDestroy.
     */
    private AdManagerAdView bannerView = null;
    private Context curContext = null;
    private String adUnitId = null;

    /**
     * Reads curContext, so it works only after loadBannerAd has assigned it.
     */
    private AdSize getAdSize() {
        // Determine the screen width.
        Display display = ((WindowManager) curContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels become density-independent units, then are truncated: 1080 px at density 2.625
        // gives 411.43, passed on as 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(curContext, adWidth);
    }

    /**
     * Stores nothing; the ids collected here are only checked for presence, so loadBannerAd reads
     * its own id again.
     */
    @Override
    public void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback initializationCompleteCallback, @NonNull List<MediationConfiguration> list) {
        Log.i("BSVP BannerCE","BannerCE init0");

        if (!(context instanceof Activity)) {
            // Context used to initialize must be an Activity context.
            initializationCompleteCallback.onInitializationFailed(
                    /* error= */ "Sample SDK requires an Activity context to initialize");
            return;
        }
        // Collect the ad unit ids of all banner configurations.
        List<String> adUnitIds = new ArrayList<>();
        for (MediationConfiguration configuration : list) {
            if (configuration.getFormat() == AdFormat.BANNER) {
                try {
                    // A read that throws is logged and that entry skipped; a missing key throws
                    // nothing, so that entry still counts.
                    adUnitIds.add(configuration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY));
                } catch (Exception e){
                    Log.i("LDAdmobCustomEventBanner_GAM","configuration Error:" + e.getMessage());
                }
            }
        }

        if (adUnitIds.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed(
                    /* error= */ "Sample SDK requires an Activity context to initialize");
            return;
        }
        initializationCompleteCallback.onInitializationSucceeded();
        Log.i("BSVP BannerCE","BannerCE init1");
    }

    @Override
    public void loadBannerAd(@NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration,
                                   @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> curCallBack) {
        // Stored before any check, so an early return below still replaces the previous callback.
        this.curCallBack = curCallBack;

        String unitId = mediationBannerAdConfiguration.getServerParameters().getString(SAMPLE_AD_UNIT_KEY);
        Log.i("BSVP BannerCE","loadAd BannerCE id: "+unitId);
        // A missing or empty id fails the load before the context, view or request are touched.
        if(unitId == null || unitId.isEmpty()){
            curCallBack.onFailure(new AdError(1, "Missing ad unit id", "belvirex.pop.bubblegames.customads"));
            return;
        }
        adUnitId = unitId;
        curContext = mediationBannerAdConfiguration.getContext();

        // Id and size are set only when the view is first built; later loads keep them even if the
        // parameters or orientation change.
        if(bannerView == null) {
            Log.i("BSVP BannerCE", "loadAd BannerCE is null and load a new BannerCE.");
            bannerView = new AdManagerAdView(curContext);
            bannerView.setAdUnitId(adUnitId);
            bannerView.setAdSize(getAdSize());
        }else{
            Log.i("BSVP BannerCE", "loadAd BannerCE is not null:"+bannerView);
        }

        // Clears the previous banner's child views before the same view makes its next request.
        bannerView.removeAllViews();
        bannerView.setAdListener(GetAdListener());
        // Create an ad request.
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        bannerView.loadAd(adRequest);
    }

    /**
     * After this, the next loadBannerAd builds a new view with the id and size current at that
     * time.
     */
    public void onDestroy() {
        this.curCallBack = null;
        this.curContext = null;

        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    private AdListener GetAdListener(){
        return new AdListener() {
            @Override
            public void onAdClosed() {
                Log.e("BSVP BannerCE","onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e("BSVP BannerCE fail",loadAdError.getMessage());
                curCallBack.onFailure(loadAdError);
            }

            @Override
            public void onAdLoaded() {
                    Log.i("BSVP BannerCE", "BannerCE load success");
                    // Returns this adapter as the loaded banner, whose view comes from getView.
                    curCallBack.onSuccess(LDAdmobCustomEventBanner_GAM1.this);
            }
        };
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        return null;
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        return null;
    }

    @NonNull
    @Override
    public View getView() {
        return bannerView;
    }
}
