package io.cloudx.sdk.internal.common.service

import android.os.Process
import android.os.SystemClock

/**
 * Time elapsed since the process started.
 *
 * The baselines are the process start times reported by [android.os.Process]; if they cannot be
 * read, the baseline is 0. Results are never negative and fall back to 0 on failure.
 */
object AppUptime {

    // Reading the start time may throw; the failure is captured as a result, not propagated.
    // A failed read gives a baseline of 0, so millis() then counts from device boot instead of
    // from process start.
    private val baselineUptimeMs: Long by lazy {
        runCatching { Process.getStartUptimeMillis() }.getOrDefault(0L)
    }

    /**
     * Same pattern on the elapsed-realtime clock, which keeps counting through deep sleep.
     */
    private val baselineElapsedMs: Long by lazy {
        runCatching { Process.getStartElapsedRealtime() }.getOrDefault(0L)
    }

    // Floored at 0, so a baseline ahead of the clock never yields a negative value; e.g.
    // 90000 - 12000 gives 78000 ms.
    fun millis(): Long =
        runCatching { (SystemClock.uptimeMillis() - baselineUptimeMs).coerceAtLeast(0L) }.getOrDefault(0L)

    /**
     * Unlike millis(), this also counts time the device spent in deep sleep.
     */
    // Any exception here also falls back to 0 instead of reaching the caller.
    fun wallMillis(): Long =
        runCatching { (SystemClock.elapsedRealtime() - baselineElapsedMs).coerceAtLeast(0L) }.getOrDefault(0L)
}
