// Stand-in for Meta Audience Network's com.facebook.ads.NativeAdBase (SDK not served): the common
// part of a native and a native banner ad. A load reports loaded for a non-empty placement id and
// an error for an empty one; once a view is registered, the impression is reported on the main
// looper after the call returns (as the ad shows), and a click on one of the registered clickable
// views reports the click.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    public interface NativeLoadAdConfig {
    }

    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag flag);

        NativeAdLoadConfigBuilder withPreloadedIconView(int widthPx, int heightPx);

        NativeAdLoadConfigBuilder withBid(String bid);

        NativeLoadAdConfig build();
    }

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private Drawable preloadedIcon;
    private final List<View> registeredViews = new ArrayList<>();

    protected NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new Config();
    }

    /**
     * Listeners are called before loadAd returns, with no request made, unlike the SDK, which
     * loads over the network and reports later; a null or empty placement id is the only failure.
     */
    public void loadAd(NativeLoadAdConfig config) {
        Config c = (Config) config;
        listener = c.listener;
        if (placementId == null || placementId.isEmpty()) {
            if (listener != null) {
                listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Placement id is empty"));
            }
            return;
        }
        loaded = true;
        if (c.iconWidthPx > 0 && c.iconHeightPx > 0) {
            // The preloaded icon is a plain gray drawable of the asked size, not the ad's
            // downloaded icon as in the SDK.
            ColorDrawable icon = new ColorDrawable(Color.GRAY);
            icon.setBounds(0, 0, c.iconWidthPx, c.iconHeightPx);
            preloadedIcon = icon;
        }
        if (listener != null) {
            if (c.mediaCacheFlag == MediaCacheFlag.ALL) {
                listener.onMediaDownloaded(this);
            }
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    /**
     * The text getters give fixed test strings once loaded, not the served ad's assets.
     */
    public String getAdHeadline() {
        return loaded ? "Audience Network test ad" : null;
    }

    public String getAdBodyText() {
        return loaded ? "Test ad for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn More" : null;
    }

    public String getAdvertiserName() {
        return loaded ? "Test Advertiser" : null;
    }

    public Drawable getPreloadedIconViewDrawable() {
        return preloadedIcon;
    }

    /** Shared by the subclasses' registerViewForInteraction. */
    protected void register(View view, List<View> clickableViews) {
        unregisterView();
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> {
                NativeAdListener l = listener;
                if (l != null) {
                    l.onAdClicked(this);
                }
            });
            registeredViews.add(clickable);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAdListener l = listener;
            if (l != null) {
                l.onLoggingImpression(this);
            }
        });
    }

    public void unregisterView() {
        for (View v : registeredViews) {
            v.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    public void destroy() {
        unregisterView();
        destroyed = true;
        listener = null;
    }

    private static final class Config implements NativeAdLoadConfigBuilder, NativeLoadAdConfig {
        NativeAdListener listener;
        MediaCacheFlag mediaCacheFlag = MediaCacheFlag.NONE;
        int iconWidthPx;
        int iconHeightPx;

        @Override
        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag flag) {
            this.mediaCacheFlag = flag;
            return this;
        }

        @Override
        public NativeAdLoadConfigBuilder withPreloadedIconView(int widthPx, int heightPx) {
            this.iconWidthPx = widthPx;
            this.iconHeightPx = heightPx;
            return this;
        }

        @Override
        public NativeAdLoadConfigBuilder withBid(String bid) {
            return this;
        }

        @Override
        public NativeLoadAdConfig build() {
            return this;
        }
    }
}
