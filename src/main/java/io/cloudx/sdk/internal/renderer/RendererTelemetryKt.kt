/*
 * Maps a bid and its auction details into the telemetry context used for renderer reports.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext

/**
 * Keeps only the first advertiser domain, lowercases the creative type's enum name and passes the
 * markup on only as a hash.
 */
internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adType: String,
    auctionPayload: String,
): RendererTelemetryContext = RendererTelemetryContext(
    auctionId = auctionId,
    requestId = bid.id,
    creative = bid.creativeId,
    creativeType = bid.creativeType?.name?.lowercase(),
    adFormat = adType,
    networkCode = bid.networkNameRaw,
    adomain = bid.adomain?.firstOrNull(),
    admHash = RendererTelemetryContext.admHashFromAdm(bid.adm),
    sdkVersion = "4.1.7",
    reportSnapshot = auctionPayload,
    bidPayload = bid.bidPayload,
)
