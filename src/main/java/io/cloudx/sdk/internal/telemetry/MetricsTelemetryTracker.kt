package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Samples metrics into a bounded queue and posts the queue every
 * [TelemetryMetricsConfig.sendIntervalSeconds]. A null [endpoint] turns metrics off.
 */
class MetricsTelemetryTracker internal constructor(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String,
    private val endpoint: String?,
    private val api: MetricsTelemetryApi,
    private val config: TelemetryMetricsConfig,
    private val clock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")

    /** Oldest first; guarded by itself. */
    private val queue = ArrayDeque<TelemetryMetric>()

    init {
        if (endpoint != null) {
            scope.launch {
                while (isActive) {
                    delay(config.sendIntervalSeconds.seconds)
                    flush(endpoint)
                }
            }
        }
    }

    /**
     * Keeps [metric] with the probability of its own sample rate, or of the global one when the
     * config names none for it. A full queue drops its oldest metric.
     */
    fun track(metric: TelemetryMetric) {
        if (endpoint == null) return
        val sampleRate = config.metrics[metric.name]?.sampleRate ?: config.sampleRate
        if (Random.nextDouble() >= sampleRate) return
        synchronized(queue) {
            if (queue.size >= config.maxQueueSize) queue.removeFirst()
            queue.addLast(metric)
        }
    }

    /**
     * Metrics of a batch whose post fails are dropped.
     */
    private suspend fun flush(url: String) {
        val batch = synchronized(queue) { queue.toList().also { queue.clear() } }
        if (batch.isEmpty()) return
        val metrics = JSONArray(batch.map { metric ->
            metric.toJson().put("name", metric.name).put("timestamp", metric.timestamp)
        })
        val body = newTelemetryEnvelope(sdkBlockProvider.create().toJson(), configPayload, clock)
            .put("metrics", metrics)
        val result = api.post(url, body)
        if (result is CXResult.Failure) {
            logger.d("Dropped ${batch.size} metrics: ${result.error.formattedMessage}")
        }
    }

    /** Stops sending; queued metrics are not sent. */
    fun stop() {
        scope.cancel()
    }
}
