package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [CXLogHandler] that passes matching log entries to [RemoteLogTelemetryTracker.trackLogEntry].
 *
 * Collection stops when the configured duration elapses, the entry limit is exceeded,
 * or [stop] is called.
 */
internal class RemoteLogHandler(
    private val config: RemoteLogConfig,
    private val remoteLogTracker: RemoteLogTelemetryTracker,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogHandler"),
) : CXLogHandler {

    private val logger = CXLogger.forComponent("RemoteLogHandler")

    /** Running count of matching entries — used to enforce [RemoteLogConfig.maxEntries]. */
    private val entryCount = AtomicInteger(0)

    @Volatile
    private var stopped = false

    @Volatile
    private var durationJob: Job? = null

    init {
        logger.i(
            "Created: minLevel=${config.minLevel}, filters=${config.messageFilters}, " +
                "durationSeconds=${config.durationSeconds}, maxEntries=${config.maxEntries}",
        )
    }

    private fun shouldCollect(entry: CXLogger.LogEntry): Boolean {
        // NONE is never collected, whatever priority minLevel has.
        if (entry.level == CloudXLogLevel.NONE) return false
        // Skip entries whose priority is below that of minLevel.
        if (entry.level.priority < config.minLevel.priority) return false
        // Messages that carry the tracker's own tag are dropped, so the tracker's logging is never
        // fed back into itself.
        if (entry.message.contains("[RemoteLogTelemetryTracker]")) return false
        if (config.messageFilters.isEmpty()) return true
        return config.messageFilters.any { entry.message.contains(it, ignoreCase = true) }
    }

    /**
     * WARN is sent as "WARNING". DEBUG, VERBOSE and NONE all map to "DEBUG".
     */
    private fun toWireString(level: CloudXLogLevel): String = when (level) {
        CloudXLogLevel.ERROR -> "ERROR"
        CloudXLogLevel.WARN -> "WARNING"
        CloudXLogLevel.INFO -> "INFO"
        CloudXLogLevel.DEBUG,
        CloudXLogLevel.VERBOSE,
        CloudXLogLevel.NONE,
        -> "DEBUG"
    }

    override fun log(entry: CXLogger.LogEntry) {
        if (stopped) return
        if (!shouldCollect(entry)) return

        val maxEntries = config.maxEntries
        if (maxEntries != null) {
            // Only entries that pass the filters are counted. With maxEntries = 3, entries 1–3 are
            // sent and the 4th stops collection without being sent. maxEntries = 0 sends nothing.
            // Counting before sending keeps the cap exact when several threads pass the stopped
            // check at once.
            val count = entryCount.incrementAndGet()
            if (count > maxEntries) {
                stopped = true
                return
            }
        }

        remoteLogTracker.trackLogEntry(
            toWireString(entry.level),
            entry.message,
            entry.timestamp,
            entry.throwable?.toString(),
        )
    }

    override fun onAdded() {
        remoteLogTracker.start()

        // If a duration is specified, start a timer that stops collection when it elapses.
        val durationSecs = config.durationSeconds
        if (durationSecs != null) {
            // The timer only sets stopped. The tracker keeps running until stop() is called.
            durationJob = scope.launch {
                delay(durationSecs.seconds)
                stopped = true
            }
        }
    }

    override fun onRemoved() {
        stop()
    }

    /** Stop collecting and clean up. Called by [onRemoved]. */
    fun stop() {
        stopped = true
        // Cancelling keeps a pending timer from outliving the handler.
        durationJob?.cancel()
        durationJob = null
        remoteLogTracker.stop()
    }
}
