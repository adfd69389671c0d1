package io.cloudx.sdk.internal.telemetry

/**
 * Why a bid did not serve, sent as the loss event's `lossReason`. Codes follow the OpenRTB loss
 * reason codes.
 */
internal enum class LossReason(val code: Int) {
    /** The bid's ad failed to load (adapter error or timeout); the cause carries the detail. */
    INTERNAL_ERROR(1),

    /** Another bid of the same auction was served. */
    LOST_TO_HIGHER_BID(102),
}
