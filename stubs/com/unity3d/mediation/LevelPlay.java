// Stand-in for LevelPlay's com.unity3d.mediation.LevelPlay (impression-level revenue listeners only).
// publishImpression is the stand-in's own hook: a test or example calls it to play a shown ad.
package com.unity3d.mediation;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LevelPlay {
    private static final List<LevelPlayImpressionDataListener> listeners = new CopyOnWriteArrayList<>();

    private LevelPlay() {}

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        listeners.remove(listener);
    }

    /** Delivers one impression to every registered listener, on the calling thread. */
    public static void publishImpression(LevelPlayImpressionData impressionData) {
        for (LevelPlayImpressionDataListener listener : listeners) {
            listener.onImpressionSuccess(impressionData);
        }
    }
}
