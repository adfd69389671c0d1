// Stand-in for Meta Audience Network's com.facebook.ads.RewardedVideoAdListener (SDK not served).
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
