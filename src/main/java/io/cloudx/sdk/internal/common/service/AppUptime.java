package io.cloudx.sdk.internal.common.service;

import H6.j_2;
import H6.k_2;
import H6.q_2;
import H6.r_2;

import android.os.SystemClock;

import kotlin.ranges.g_2;

import org.jetbrains.annotations.NotNull;

/**
 * Time elapsed since the process started.
 *
 * <p>The baselines are the process start times reported by {@code android.os.Process}; if they
 * cannot be read, the baseline is 0. Results are never negative and fall back to 0 on failure.</p>
 */
public final class AppUptime {

    @NotNull
    public static final AppUptime INSTANCE = new AppUptime();

    private AppUptime() {
    }

    // ======================================
    // Private
    // ======================================

    private static final j_2 baselineUptimeMs$delegate = k_2.b(() -> {
        q_2.a_2 companion;
        Object obj;
        // Reading the start time may throw; the failure is captured as a result, not propagated.
        try {
            companion = q_2.c;
            obj = q_2.b(android.os.Process.getStartUptimeMillis());
        } catch (Throwable th) {
            companion = q_2.c;
            obj = q_2.b(r_2.a(th));
        }
        Long valueOf = 0L;
        // A failed read gives a baseline of 0, so millis() then counts from device boot instead of
        // from process start.
        return ((Number) (q_2.g(obj) ? valueOf : obj)).longValue();
    });


    /**
     * Same pattern on the elapsed-realtime clock, which keeps counting through deep sleep.
     */
    private static final j_2 baselineElapsedMs$delegate = k_2.b(() -> {
        q_2.a_2 companion;
        Object obj;
        try {
            companion = q_2.c;
            obj = q_2.b(android.os.Process.getStartElapsedRealtime());
        } catch (Throwable th) {
            companion = q_2.c;
            obj = q_2.b(r_2.a(th));
        }
        Long valueOf = 0L;
        return ((Number) (q_2.g(obj) ? valueOf : obj)).longValue();
    });

    private long getBaselineElapsedMs() {
        return ((Number) baselineElapsedMs$delegate.getValue()).longValue();
    }

    private long getBaselineUptimeMs() {
        return ((Number) baselineUptimeMs$delegate.getValue()).longValue();
    }

    // ======================================
    // Public
    // ======================================

    public long millis() {
        q_2.a_2 companion;
        Object obj;
        try {
            companion = q_2.c;
            // Floored at 0, so a baseline ahead of the clock never yields a negative value; e.g.
            // 90000 - 12000 gives 78000 ms.
            obj = q_2.b(g_2.f(SystemClock.uptimeMillis() - getBaselineUptimeMs(), 0L));
        } catch (Throwable th) {
            companion = q_2.c;
            obj = q_2.b(r_2.a(th));
        }
        Long valueOf = 0L;
        return ((Number) (q_2.g(obj) ? valueOf : obj)).longValue();
    }

    /**
     * Unlike millis(), this also counts time the device spent in deep sleep.
     */
    public long wallMillis() {
        q_2.a_2 companion;
        Object obj;
        try {
            companion = q_2.c;
            // Any exception here also falls back to 0 instead of reaching the caller.
            obj = q_2.b(g_2.f(SystemClock.elapsedRealtime() - getBaselineElapsedMs(), 0L));
        } catch (Throwable th) {
            companion = q_2.c;
            obj = q_2.b(r_2.a(th));
        }
        Long valueOf = 0L;
        return ((Number) (q_2.g(obj) ? valueOf : obj)).longValue();
    }
}
