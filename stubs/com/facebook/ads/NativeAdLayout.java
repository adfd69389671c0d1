// Stand-in for Meta Audience Network's com.facebook.ads.NativeAdLayout (SDK not served).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }
}
