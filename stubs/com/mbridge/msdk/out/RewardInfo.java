// Stand-in for Mintegral's com.mbridge.msdk.out.RewardInfo (SDK not served): what a closed ad
// granted.
package com.mbridge.msdk.out;

public class RewardInfo {
    private final boolean completeView;

    public RewardInfo(boolean completeView) {
        this.completeView = completeView;
    }

    @Override
    public String toString() {
        return "RewardInfo{isCompleteView=" + completeView + "}";
    }
}
