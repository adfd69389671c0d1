package io.cloudx.sdk.internal.httpclient

/**
 * Request tag read by MetricsEventListener; each type maps to its own network-call metric.
 */
enum class CXRequestType {
    CONFIG,
    BID,
    ARBITER,
}
