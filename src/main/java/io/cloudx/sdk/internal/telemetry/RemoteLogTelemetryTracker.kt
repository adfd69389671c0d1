package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Buffers log entries and posts them every [TelemetryLogsConfig.flushIntervalSeconds], or at once
 * when [TelemetryLogsConfig.maxBufferSize] entries are waiting.
 *
 * Its own log lines carry "[RemoteLogTelemetryTracker]", which RemoteLogHandler never collects, and
 * [trackLogEntry] logs nothing, so uploading never feeds itself.
 */
internal class RemoteLogTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val endpoint: String,
    private val api: RemoteLogTelemetryApi,
    private val config: TelemetryLogsConfig,
    private val clock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("RemoteLogTelemetryTracker")

    /** Guarded by itself. */
    private val buffer = mutableListOf<JSONObject>()

    @Volatile
    private var flushJob: Job? = null

    fun trackLogEntry(level: String, message: String, timestamp: Long, throwable: String?) {
        val entry = JSONObject().apply {
            put("level", level)
            put("message", message)
            put("timestamp", timestamp)
            throwable?.let { put("throwable", it) }
        }
        val full = synchronized(buffer) {
            buffer.add(entry)
            buffer.size >= config.maxBufferSize
        }
        if (full) scope.launch { flush() }
    }

    /** Starts the periodic flush; a second call while it runs does nothing. */
    fun start() {
        if (flushJob != null) return
        flushJob = scope.launch {
            while (isActive) {
                delay(config.flushIntervalSeconds.seconds)
                flush()
            }
        }
    }

    /** Stops the periodic flush and sends what is buffered once more. */
    fun stop() {
        flushJob?.cancel()
        flushJob = null
        scope.launch { flush() }
    }

    /** Entries of a batch whose post fails are dropped. */
    private suspend fun flush() {
        val batch = synchronized(buffer) { buffer.toList().also { buffer.clear() } }
        if (batch.isEmpty()) return
        val body = newTelemetryEnvelope(sdkBlockProvider.create().toJson(), configPayload, clock)
            .put("logs", JSONArray(batch))
        val result = api.post(endpoint, body)
        if (result is CXResult.Failure) {
            logger.d("Dropped ${batch.size} log entries: ${result.error.formattedMessage}")
        }
    }
}
