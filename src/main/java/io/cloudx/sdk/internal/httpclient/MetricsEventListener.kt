/*
 * The factory creates one listener per call, so these fields hold only that call's state.
 * callStart records a monotonic start mark and the CXRequestType tag, and the body and header
 * callbacks fill in byte counts and the HTTP code. callEnd turns these into one telemetry metric.
 * For timeouts, callFailed does so instead.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.toCloudXError
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

// Tracks per-request SDK metrics: duration, HTTP code, transferred bytes, timeout.
internal class MetricsEventListener(
    private val telemetryCollector: TelemetryMetricsCollector
) : EventListener() {
    /**
     * Set in callStart, and null means the call never started. Both reporting paths then skip
     * tracking.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var requestBodyBytes = 0L // uploaded body size, reported only when greater than 0
    private var responseBodyBytes = 0L // downloaded body size
    /**
     * Stays null when no response headers arrive, so a metric can carry a null code.
     */
    private var httpCode: Int? = null
    private var requestType: CXRequestType? = null

    companion object {
        fun factory(
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance
        ) = Factory { MetricsEventListener(telemetryCollector) }
    }

    /**
     * Wraps the measurements in one TelemetryHttp and picks the metric subtype from the request
     * type. Unspecified values default to null.
     */
    private fun toTelemetryMetric(
        requestType: CXRequestType,
        durationMs: Long,
        httpCode: Int? = null,
        requestBodyBytes: Long? = null,
        responseBodyBytes: Long? = null,
        error: TelemetryError? = null,
    ): TelemetryMetric {
        val http = TelemetryHttp(durationMs, httpCode, requestBodyBytes, responseBodyBytes, error)

        // This when has no else branch, so adding a CXRequestType value fails to compile until it
        // is mapped here.
        return when (requestType) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(http)
            CXRequestType.BID -> TelemetryMetric.BidRequest(http)
            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(http)
        }
    }

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // Calls built without a CXRequestType tag leave this null, so neither callEnd nor
        // callFailed reports anything for them.
        requestType = call.request().tag(CXRequestType::class.java)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        // Only timeouts are tracked
        if (ioe !is InterruptedIOException) return
        val requestType = requestType ?: return
        val callStartMark = callStartMark ?: return
        // A timeout metric carries no HTTP code or response size. Its error is mapped through
        // toCloudXError and then toTelemetryError.
        telemetryCollector.track(
            toTelemetryMetric(
                requestType = requestType,
                durationMs = callStartMark.elapsedNow().toLong(DurationUnit.MILLISECONDS),
                requestBodyBytes = requestBodyBytes.takeIf { it > 0 },
                error = toCloudXError(ioe).toTelemetryError()
            )
        )
    }

    override fun requestBodyEnd(call: Call, bodyBytesWritten: Long) {
        // With no request body this callback never fires and the value stays 0. That value is then
        // reported as null.
        requestBodyBytes = bodyBytesWritten
    }

    override fun responseBodyEnd(call: Call, bodyBytesRead: Long) {
        responseBodyBytes = bodyBytesRead
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        // Overwritten if headers arrive more than once, so the last response code is the one
        // reported.
        httpCode = response.code
    }

    override fun callEnd(call: Call) {
        val requestType = this.requestType ?: return
        val callStartMark = callStartMark ?: return

        // Duration runs from the monotonic start mark, so wall-clock changes do not skew it. Zero
        // byte counts become null: a GET whose response body reads 0 bytes reports both sizes as
        // null.
        telemetryCollector.track(
            toTelemetryMetric(
                requestType = requestType,
                durationMs = callStartMark.elapsedNow().toLong(DurationUnit.MILLISECONDS),
                httpCode = httpCode,
                requestBodyBytes = requestBodyBytes.takeIf { it > 0 },
                responseBodyBytes = responseBodyBytes.takeIf { it > 0 },
            )
        )
    }
}
