// Stand-in for Meta Audience Network's com.facebook.ads.RewardedVideoAd (SDK not served). A load
// reports loaded for a non-empty placement id and an error for an empty one. show() reports the
// impression and, the video having played to its end, its completion; closeShownAd() stands for
// the user closing the ad on screen and reports the close.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    public interface RewardedVideoLoadAdConfig {
    }

    public interface RewardedVideoAdLoadConfigBuilder {
        RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener);

        RewardedVideoAdLoadConfigBuilder withBid(String bid);

        RewardedVideoLoadAdConfig build();
    }

    private static RewardedVideoAd shownAd;

    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new Config();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = ((Config) config).listener;
        if (placementId == null || placementId.isEmpty()) {
            if (listener != null) {
                listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Placement id is empty"));
            }
            return;
        }
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        shownAd = this;
        if (listener != null) {
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
        }
        return true;
    }

    /** Closes the ad on screen, as the user would; false when none is shown. */
    public static boolean closeShownAd() {
        RewardedVideoAd ad = shownAd;
        shownAd = null;
        if (ad == null) {
            return false;
        }
        if (ad.listener != null) {
            ad.listener.onRewardedVideoClosed();
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        if (shownAd == this) {
            shownAd = null;
        }
    }

    private static final class Config implements RewardedVideoAdLoadConfigBuilder, RewardedVideoLoadAdConfig {
        RewardedVideoAdListener listener;

        @Override
        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            return this;
        }

        @Override
        public RewardedVideoLoadAdConfig build() {
            return this;
        }
    }
}
