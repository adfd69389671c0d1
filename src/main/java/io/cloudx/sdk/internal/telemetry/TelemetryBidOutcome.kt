package io.cloudx.sdk.internal.telemetry

/**
 * What became of one bid of an auction, sent in the impression event's `bidOutcomes`.
 */
internal data class TelemetryBidOutcome(
    val bidPayload: String,
    val outcome: Outcome,
) {
    enum class Outcome(val wire: String) {
        SERVED("serve"),
        LOST("loss"),
        FAILED("fail"),
    }
}
