package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

/**
 * One impression-level revenue record from a mediation platform, in the platform-neutral shape
 * that IlrdTracker sends as an adRevenue event.
 *
 * [rawAdFormat] is the platform's own format string, sent as is; [adFormat] is its mapping, used
 * to pair the event with a no-fill auction.
 */
internal data class IlrdProviderEvent(
    val jsonObjectCreatedAtMs: Long,
    val platform: String,
    val revenue: Double?,
    val precision: String?,
    val countryCode: String?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val rawAdFormat: String?,
    val adFormat: AdType?,
    val creativeId: String?,
    val networkPlacement: String?,
    val userSegment: String?,
)
