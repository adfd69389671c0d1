/*
 * Maps the fetched Config's per-event endpoint URLs onto one field per lifecycle event type, so
 * senders can look up where each type goes or whether it is off.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.config.Config

/**
 * Endpoint of each lifecycle event type; a null endpoint turns that event type off.
 */
internal data class EventTelemetryEndpoints(
    val init: String?,
    val adRevenue: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val loss: String?,
    val error: String?,
) {
    companion object {
        /**
         * Copies each URL as it is, without checking it; a null in Config leaves that event type
         * off.
         */
        fun create(config: Config) = EventTelemetryEndpoints(
            init = config.sdkInitEndpointUrl,
            adRevenue = config.sdkAdRevenueEndpointUrl,
            bidReq = config.sdkBidReqEndpointUrl,
            loadSuccess = config.sdkLoadSuccessEndpointUrl,
            impression = config.sdkImpressionEndpointUrl,
            click = config.sdkClickEndpointUrl,
            reward = config.sdkRewardEndpointUrl,
            loss = config.sdkLossEndpointUrl,
            error = config.sdkErrorEndpointUrl,
        )
    }
}
