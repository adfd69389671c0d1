// Stand-in for Meta Audience Network's com.facebook.ads.NativeAd (SDK not served): a native ad
// with a media view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends NativeAdBase {
    public static class NativeOptions {
        private boolean disableFullScreen;
        private boolean unMuteVolume;
        private boolean hideMediaControls;

        public NativeOptions() {
        }

        public void setDisableFullScreen(boolean disableFullScreen) {
            this.disableFullScreen = disableFullScreen;
        }

        public void setUnMuteVolume(boolean unMuteVolume) {
            this.unMuteVolume = unMuteVolume;
        }

        public void setHideMediaControls(boolean hideMediaControls) {
            this.hideMediaControls = hideMediaControls;
        }
    }

    public NativeAd(Context context, String placementId, NativeOptions options) {
        super(context, placementId);
    }

    /**
     * The media view is ignored here, so nothing is drawn into it, unlike the SDK, which shows the
     * ad's image or video in it.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        register(view, clickableViews);
    }
}
