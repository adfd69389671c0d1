package io.cloudx.sdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only getVideoDuration and isVideoContent have defaults. Every other member must be implemented.
 */
public interface CloudXNativeAd {
    boolean prepareForInteraction(@NotNull List<? extends View> clickableViews, @NotNull ViewGroup container);

    @Nullable
    View getMediaView();

    @Nullable
    View getOptionsView();

    @Nullable
    String getTitle();

    @Nullable
    String getAdvertiser();

    @Nullable
    String getBody();

    @Nullable
    String getCallToAction();

    @Nullable
    CloudXNativeAdImage getIcon();

    @Nullable
    CloudXNativeAdImage getMainImage();

    @Nullable
    Double getStarRating();

    double getVideoDuration();

    boolean isVideoContent();

    float getMediaContentAspectRatio();

    boolean isExpired();

    // Default implementations for the optional members.
    final class DefaultImpls {
        /**
         * Non-video default: zero duration, which pairs with isVideoContent returning false.
         */
        public static double getVideoDuration(@NotNull CloudXNativeAd ad) {
            return 0.0;
        }

        public static boolean isVideoContent(@NotNull CloudXNativeAd ad) {
            return false;
        }
    }
}
