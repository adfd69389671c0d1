package io.cloudx.sdk.internal.time

import android.os.SystemClock

/**
 * Server time carried forward on the monotonic clock since the last [sync]; null before any sync,
 * so device clock changes never move it.
 */
class TrustedClock {

    private class Anchor(val serverTimeMs: Long, val elapsedAtSyncMs: Long)

    @Volatile
    private var anchor: Anchor? = null

    fun sync(serverTimeMs: Long) {
        anchor = Anchor(serverTimeMs, SystemClock.elapsedRealtime())
    }

    fun now(): Long? = anchor?.let { it.serverTimeMs + (SystemClock.elapsedRealtime() - it.elapsedAtSyncMs) }
}
