// Stand-in for Meta Audience Network's com.facebook.ads.RewardedVideoAdExtendedListener (SDK not served).
package com.facebook.ads;

public interface RewardedVideoAdExtendedListener extends RewardedVideoAdListener {
    void onRewardedVideoActivityDestroyed();
}
