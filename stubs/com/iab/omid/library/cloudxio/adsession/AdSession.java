// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.AdSession.
// Records what it is told; calls after finish() are ignored.
package com.iab.omid.library.cloudxio.adsession;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<View> friendlyObstructions = new ArrayList<>();
    private View adView;
    boolean started;
    boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.cloudxio.Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View adView) {
        if (!finished) {
            this.adView = adView;
        }
    }

    /**
     * Only sets the flag; no viewability tracking starts, unlike the SDK.
     */
    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (!finished && view != null && !friendlyObstructions.contains(view)) {
            friendlyObstructions.add(view);
        }
    }

    public void removeAllFriendlyObstructions() {
        if (!finished) {
            friendlyObstructions.clear();
        }
    }

    /**
     * Only checks the finished state; the error is not passed on to any verification script as the
     * SDK does.
     */
    public void error(ErrorType errorType, String message) {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    public void finish() {
        if (!finished) {
            finished = true;
            adView = null;
            friendlyObstructions.clear();
        }
    }
}
