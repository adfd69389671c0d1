// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.Omid.
package com.iab.omid.library.cloudxio;

import android.content.Context;

/**
 * Activation only sets a flag; the OM SDK also starts measurement.
 */
public final class Omid {
    private static boolean active;

    private Omid() {
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
