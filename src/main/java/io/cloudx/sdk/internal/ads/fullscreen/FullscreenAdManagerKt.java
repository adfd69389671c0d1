package io.cloudx.sdk.internal.ads.fullscreen;

import a7.C0_2;

public final class FullscreenAdManagerKt {

    /**
     * A null job counts as not running, so callers need no separate null check.
     */
    static final boolean isRunning(C0_2 job) {
        return job != null && job.isActive();
    }
}
