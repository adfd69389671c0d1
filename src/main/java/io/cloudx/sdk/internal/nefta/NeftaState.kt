package io.cloudx.sdk.internal.nefta

/**
 * The Nefta session as kept across launches. [nuid] is the id Nefta assigned (null until the first
 * successful init); a [lastActiveTimestamp] of 0 means no session was ever started.
 */
internal data class NeftaState(
    val nuid: String?,
    val sessionId: Int,
    val sessionStartTime: Long,
    val lastActiveTimestamp: Long,
    val adOpportunityId: Int,
)
