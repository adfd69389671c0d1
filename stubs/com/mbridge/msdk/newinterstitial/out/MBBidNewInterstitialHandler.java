// Stand-in for Mintegral's com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler (SDK
// not served): loads and shows a header-bidding interstitial. A load reports loaded for a
// non-empty placement and unit id and an error otherwise; a show reports shown; closeShownAd()
// stands for the user closing the ad on screen and reports the close.
package com.mbridge.msdk.newinterstitial.out;

import android.app.Activity;
import android.content.Context;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBBidNewInterstitialHandler {
    private static MBBidNewInterstitialHandler shownHandler;

    private final String placementId;
    private final String unitId;
    private NewInterstitialListener listener;
    private boolean bidReady;

    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String bidToken) {
        MBridgeIds ids = new MBridgeIds(placementId, unitId);
        if (placementId == null || placementId.isEmpty() || unitId == null || unitId.isEmpty()) {
            bidReady = false;
            if (listener != null) {
                listener.onResourceLoadFail(ids, "placementId or unitId is empty");
            }
            return;
        }
        bidReady = true;
        if (listener != null) {
            listener.onLoadCampaignSuccess(ids);
            listener.onResourceLoadSuccess(ids);
        }
    }

    public boolean isBidReady() {
        return bidReady;
    }

    public void showFromBid(Activity activity) {
        MBridgeIds ids = new MBridgeIds(placementId, unitId);
        if (!bidReady) {
            if (listener != null) {
                listener.onShowFail(ids, "no ad ready");
            }
            return;
        }
        bidReady = false;
        shownHandler = this;
        if (listener != null) {
            listener.onAdShow(ids);
        }
    }

    public String getCreativeIdWithUnitId() {
        return bidReady ? "stand-in-creative-" + unitId : null;
    }

    /** Closes the ad on screen, as the user would; false when none is shown. */
    public static boolean closeShownAd() {
        MBBidNewInterstitialHandler handler = shownHandler;
        shownHandler = null;
        if (handler == null) {
            return false;
        }
        if (handler.listener != null) {
            handler.listener.onAdClose(new MBridgeIds(handler.placementId, handler.unitId), new RewardInfo(true));
        }
        return true;
    }
}
