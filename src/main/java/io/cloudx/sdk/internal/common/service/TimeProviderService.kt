package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/**
 * The device clocks, behind one object so they can be replaced.
 */
class TimeProviderService {

    /** Milliseconds since boot, not counting deep sleep. */
    fun uptimeMillis(): Long = SystemClock.uptimeMillis()

    /** Milliseconds since boot, deep sleep included. */
    fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /** Wall-clock time in epoch milliseconds. */
    fun currentTime(): Long = System.currentTimeMillis()
}
