// Stand-in for Meta Audience Network's com.facebook.ads.NativeBannerAd (SDK not served): a native
// ad without media view, for banner-sized layouts.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, ImageView iconView, List<View> clickableViews) {
        register(view, clickableViews);
    }
}
