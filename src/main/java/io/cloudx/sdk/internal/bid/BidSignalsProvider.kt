/*
 * Builds the JSON body of a bid request for one auction and returns it as a serialized string
 * wrapped in BidRequestPayload. The public entry point runs on the IO context. It reads a
 * session-metrics snapshot and an SDK block. It then builds a session block from impression counts
 * and the shared SdkKeyValueState, and a load block from the ad unit, format, optional nefta
 * state, publisher extras and per-network bidder signals. Most optional sections are written only
 * when they carry something, so missing keys mean "nothing to send", not zero or false.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

/**
 * configPayloadToken is copied unchanged into the "configPayload" field of every payload this
 * instance builds.
 */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val adapterBidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    private val configPayloadToken: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
) {

    /**
     * The publisher extras lambda is invoked once per call, on the IO context, while the load
     * block is being built.
     */
    suspend fun createBidRequestPayload(
        auctionId: String,
        adUnitId: String,
        type: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        neftaService: CXNeftaService? = null,
        arbiterEnabled: Boolean = false,
    ): BidRequestPayload = withIOContext {
        deviceInfoProvider.getDeviceInfo()
        advertisingIdProvider.getAdvertisingId()
        val metrics = sessionMetricsTracker.getMetrics()
        val sdkBlock = sdkBlockProvider.create().toJson()
        val session = buildSessionBlock(metrics)
        val load = buildLoadBlock(adUnitId, type, pubBidRequestExtrasProvider, neftaService, arbiterEnabled)

        // The top-level object always has exactly these five keys, whatever the optional content
        // of the session and load blocks.
        val payload = JSONObject().apply {
            put("id", auctionId)
            put("configPayload", configPayloadToken)
            put("sdk", sdkBlock)
            put("session", session)
            put("load", load)
        }

        BidRequestPayload(payload.toString())
    }

    /**
     * depthByFormat lists only formats with a positive count. For example, banner 3 with all
     * others 0 gives {"banner":3}. depthTotal and durationSeconds are always written, even when
     * zero.
     */
    private fun buildSessionBlock(metrics: SessionMetrics): JSONObject {
        return JSONObject().apply {
            val depthByFormat =
                JSONObject().apply {
                    if (metrics.bannerImpressionCount > 0) put("banner", metrics.bannerImpressionCount)
                    if (metrics.mrecImpressionCount > 0) put("mrec", metrics.mrecImpressionCount)
                    if (metrics.interstitialImpressionCount > 0) {
                        put(
                            "interstitial",
                            metrics.interstitialImpressionCount
                        )
                    }
                    if (metrics.rewardedImpressionCount > 0) put("rewarded", metrics.rewardedImpressionCount)
                    if (metrics.nativeImpressionCount > 0) put("native", metrics.nativeImpressionCount)
                }
            put("depthByFormat", depthByFormat)
            put("depthTotal", metrics.totalImpressionCount)
            put("durationSeconds", metrics.durationSeconds)

            val hashedUserId = SdkKeyValueState.hashedUserId
            // toMap copies the shared maps, so the JSON below is built from one fixed snapshot
            // instead of iterating live shared state.
            val userKeyValues = SdkKeyValueState.userKeyValues.toMap()
            val appKeyValues = SdkKeyValueState.appKeyValues.toMap()

            // A blank hashed id such as "  " counts as absent. The user object is omitted when it
            // would be empty.
            if (!hashedUserId.isNullOrBlank() || userKeyValues.isNotEmpty()) {
                put("user", JSONObject().apply {
                    if (!hashedUserId.isNullOrBlank()) {
                        put("hashedUserId", hashedUserId)
                    }
                    if (userKeyValues.isNotEmpty()) {
                        put("keyValues", JSONObject(userKeyValues))
                    }
                })
            }

            if (appKeyValues.isNotEmpty()) {
                put("appKeyValues", JSONObject(appKeyValues))
            }
        }
    }

    private suspend fun buildLoadBlock(
        adUnitId: String,
        type: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        neftaService: CXNeftaService?,
        arbiterEnabled: Boolean,
    ): JSONObject {
        // The format string is computed once and reused below to decide whether native
        // requirements are added.
        val format = toV2Format(type)
        return JSONObject().apply {
            put("adUnitId", adUnitId)
            put("format", format)
            // Only true is written. When arbitration is off, the key is absent rather than false.
            if (arbiterEnabled) {
                put("arbiterEnabled", true)
            }
            // Both Standard and MREC are Banner subtypes, so both carry their w and h here.
            if (type is AdType.Banner) {
                put("w", type.size.w)
                put("h", type.size.h)
            }
            // Every native request asks for the fixed "medium" template.
            if (format == "native") {
                put("nativeRequirements", JSONObject().apply {
                    put("template", "medium")
                })
            }
            if (neftaService != null) {
                // Each load-block build with a nefta service makes exactly one
                // incrementAndSnapshotState call.
                val neftaState = neftaService.incrementAndSnapshotState()
                put("nefta", JSONObject().apply {
                    put("nuid", neftaState.nuid)
                    put("session_id", neftaState.sessionId)
                    put("ad_opportunity_id", neftaState.adOpportunityId)
                    put("session_start_time", neftaState.sessionStartTime)
                })
            }
            // When the conversion yields null, the localExtraParameters key is left out.
            val extras = toPubBidRequestExtrasJson(pubBidRequestExtrasProvider())
            if (extras != null) {
                put("localExtraParameters", extras)
            }
            val bidderSignals = collectBidderSignals(adUnitId, type)
            // The key is dropped when no network returned signals.
            if (bidderSignals.length() > 0) {
                put("bidderSignals", bidderSignals)
            }
        }
    }

    /**
     * The when has no else branch, so an AdType subtype without a branch here stops the build
     * instead of silently getting a default format.
     */
    private fun toV2Format(type: AdType): String {
        return when (type) {
            AdType.Banner.Standard -> "banner"
            AdType.Banner.MREC -> "mrec"
            AdType.Interstitial -> "interstitial"
            AdType.Rewarded -> "rewarded"
            AdType.Native -> "native"
        }
    }

    private suspend fun collectBidderSignals(adUnitId: String, type: AdType): JSONObject {
        val signalsByNetwork = adapterBidRequestExtrasCollector.collect(adUnitId, type.toCloudXAdFormat())
        return JSONObject().apply {
            // Each network becomes one nested object keyed by its toBidRequestString value. If two
            // networks map to the same string, the later put replaces the earlier one.
            signalsByNetwork.forEach { (network, signals) ->
                val networkJson = JSONObject().apply {
                    signals.forEach { (key, value) ->
                        put(key, value)
                    }
                }
                put(network.toBidRequestString(), networkJson)
            }
        }
    }
}
