package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects telemetry metrics and provides them to the registered tracker.
 */
class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS
) {
    /**
     * Both fields are changed only inside coroutines launched on scope, so they stay consistent
     * only while scope runs those one at a time.
     */
    private val pendingMetrics = mutableListOf<TelemetryMetric>()
    private var tracker: MetricsTelemetryTracker? = null

    private val logger = CXLogger.forComponent("TelemetryMetricsCollector")

    /**
     * Attaches a tracker to the metrics collector.
     * Any previously collected metrics will be flushed to the tracker.
     * Subsequent calls collected will be submited directly to the tracker.
     */
    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        scope.launch {
            pendingMetrics.forEach {
                metricsTelemetryTracker.track(it)
            }
            pendingMetrics.clear()
            // This is set only after the flush, so track() keeps queueing until the backlog has
            // reached the tracker.
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * Detaches the tracker from the collector.
     * Metrics collected after this call will be queued until a tracker is attached.
     */
    fun detachTracker() {
        scope.launch {
            tracker = null
            // Metrics still queued at detach are discarded, not kept for the next tracker.
            pendingMetrics.clear()
        }
    }

    /**
     * Submits a metric. Forwards the metric to the tracker if attached.
     * Otherwise, stores the metric for later submission (up to maxPendingMetrics).
     */
    fun track(metric: TelemetryMetric) {
        scope.launch {
            val currentTracker = tracker
            if (currentTracker != null) {
                currentTracker.track(metric)
            } else if (pendingMetrics.size < maxPendingMetrics) {
                pendingMetrics.add(metric)
            } else {
                // With no tracker, the first maxPendingMetrics metrics are kept and later ones are
                // dropped. A limit of zero or less drops all of them.
                logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }

    companion object {
        private const val MAX_PENDING_METRICS = 100

        /**
         * A lazy singleton instance of TelemetryMetricsCollector.
         */
        val instance: TelemetryMetricsCollector by lazy {
            TelemetryMetricsCollector()
        }
    }
}
