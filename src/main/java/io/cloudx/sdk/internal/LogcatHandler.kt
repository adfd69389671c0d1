/*
 * Filters log entries by level and writes the rest to Logcat under one tag, choosing the
 * android.util.Log call that matches the entry's level.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

/**
 * Writes entries at or above [minLevel] to Logcat. NONE silences it.
 */
object LogcatHandler : CXLogHandler {

    private const val TAG = "CloudX"

    /**
     * Volatile, so a level changed on one thread is seen by logging threads.
     */
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.WARN

    override fun log(entry: CXLogger.LogEntry) {
        // An entry is dropped when its priority is below minLevel's; an entry at exactly minLevel
        // is written.
        if (minLevel == CloudXLogLevel.NONE || entry.level.priority < minLevel.priority) return
        when (entry.level) {
            CloudXLogLevel.VERBOSE -> Log.v(TAG, entry.message, entry.throwable)
            CloudXLogLevel.DEBUG -> Log.d(TAG, entry.message, entry.throwable)
            CloudXLogLevel.INFO -> Log.i(TAG, entry.message, entry.throwable)
            CloudXLogLevel.WARN -> Log.w(TAG, entry.message, entry.throwable)
            CloudXLogLevel.ERROR -> Log.e(TAG, entry.message, entry.throwable)
            CloudXLogLevel.NONE -> Unit
        }
    }
}
