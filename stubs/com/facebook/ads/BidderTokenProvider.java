// Stand-in for Meta Audience Network's com.facebook.ads.BidderTokenProvider (SDK not served): the
// token a bid request carries for Meta.
package com.facebook.ads;

import android.content.Context;

public final class BidderTokenProvider {
    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return "stand-in-meta-bidder-token";
    }
}
