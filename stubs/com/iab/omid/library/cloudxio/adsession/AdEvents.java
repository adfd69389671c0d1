// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.AdEvents.
// Like the SDK, it refuses events before start, after finish, and a second impression or load.
package com.iab.omid.library.cloudxio.adsession;

import com.iab.omid.library.cloudxio.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;
    private boolean impressionOccurred;
    private boolean loaded;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (adSession.started) {
            throw new IllegalStateException("AdEvents must be created before the session starts");
        }
        return new AdEvents(adSession);
    }

    /**
     * Unlike the SDK, this does not check that the session's impression owner is native, so a
     * JavaScript-owned session can still record one.
     */
    public void impressionOccurred() {
        checkActive();
        if (impressionOccurred) {
            throw new IllegalStateException("Impression already occurred");
        }
        impressionOccurred = true;
    }

    public void loaded() {
        checkActive();
        markLoaded();
    }

    public void loaded(VastProperties vastProperties) {
        checkActive();
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        markLoaded();
    }

    private void markLoaded() {
        if (loaded) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }
        loaded = true;
    }

    private void checkActive() {
        if (!adSession.started || adSession.finished) {
            throw new IllegalStateException("AdSession is not started or already finished");
        }
    }
}
