// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.nativead.AdChoicesView (not served).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context) {
        super(context);
    }
}
