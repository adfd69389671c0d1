// Stand-in for Meta Audience Network's com.facebook.ads.AdOptionsView (SDK not served): the
// AdChoices button of a native ad. A click stands for the user hiding the ad through it, and
// reports the close.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public interface OnAdClosedListener {
        void onAdClosed();
    }

    private OnAdClosedListener onAdClosedListener;

    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        setOnClickListener(v -> {
            OnAdClosedListener l = onAdClosedListener;
            if (l != null) {
                l.onAdClosed();
            }
        });
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
        this.onAdClosedListener = listener;
    }
}
