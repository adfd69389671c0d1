// Stand-in for Mintegral's com.mbridge.msdk.mbbid.out.BidManager (SDK not served): the buyer uid a
// bid request carries for Mintegral.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

public final class BidManager {
    private BidManager() {
    }

    public static String getBuyerUid(Context context) {
        return "stand-in-mintegral-buyer-uid";
    }
}
