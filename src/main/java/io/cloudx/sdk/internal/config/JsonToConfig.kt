/*
 * Converts the server's configuration JSON into a `Config` on the IO context and wraps the outcome
 * in a `CXResult`. `jsonToConfig` reads top-level fields itself and passes nested arrays and
 * objects to the private converters below. Missing nested objects become defaults or null rather
 * than errors. Required fields are read with throwing `get*` calls, so one bad required value
 * fails the whole parse. Every exception except cancellation becomes a `NETWORK_INVALID_RESPONSE`
 * failure, so callers get either a complete `Config` or none.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXReward
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The required keys are accountID, accountName, configPayload, auctionEndpointURL, bidders and
 * adUnits. A missing or mistyped one throws `JSONException`, which the catch below turns into a
 * failure.
 */
internal suspend fun jsonToConfig(json: String): CXResult<Config> = withIOContext {
    try {
        val obj = JSONObject(json)

        // `optString` yields "" for an absent key, so `takeIf(String::isNotBlank)` turns both
        // absent and blank URLs into null. `optLong` yields 0 when absent, so the `> 0` checks
        // turn absent, zero and negative values into null. `country` has no such check and stays
        // "" when missing.
        CXResult.Success(
            Config(
                accountId = obj.getString("accountID"),
                accountName = obj.getString("accountName"),
                country = obj.optString("country"),
                configPayload = obj.getString("configPayload"),
                auctionEndpointUrl = obj.toEndpointUrl("auctionEndpointURL"),
                arbiterEndpointUrl = obj.optString("arbiterEndpointURL").takeIf(String::isNotBlank),
                arbiterTimeoutMs = obj.optLong("arbiterTimeoutMs").takeIf { it > 0L },
                neftaInitUrl = obj.optString("neftaInitURL").takeIf(String::isNotBlank),
                sdkInitEndpointUrl = obj.optString("sdkInitEndpointURL").takeIf(String::isNotBlank),
                sdkBidReqEndpointUrl = obj.optString("sdkBidReqEndpointURL").takeIf(String::isNotBlank),
                sdkLoadSuccessEndpointUrl = obj.optString("sdkLoadSuccessEndpointURL")
                    .takeIf(String::isNotBlank),
                sdkLossEndpointUrl = obj.optString("sdkLossEndpointURL").takeIf(String::isNotBlank),
                sdkImpressionEndpointUrl = obj.optString("sdkImpressionEndpointURL")
                    .takeIf(String::isNotBlank),
                sdkClickEndpointUrl = obj.optString("sdkClickEndpointURL").takeIf(String::isNotBlank),
                sdkRewardEndpointUrl = obj.optString("sdkRewardEndpointURL").takeIf(String::isNotBlank),
                sdkAdRevenueEndpointUrl = obj.optString("sdkAdRevenueEndpointURL")
                    .takeIf(String::isNotBlank),
                sdkErrorEndpointUrl = obj.optString("sdkErrorEndpointURL").takeIf(String::isNotBlank),
                sdkMetricsEndpointUrl = obj.optString("sdkMetricsEndpointURL")
                    .takeIf(String::isNotBlank),
                sdkCrashEndpointUrl = obj.optString("sdkCrashEndpointURL").takeIf(String::isNotBlank),
                sdkLogEndpointUrl = obj.optString("sdkLogEndpointURL").takeIf(String::isNotBlank),
                bidders = obj.getJSONArray("bidders").toBidders(),
                adUnits = obj.getJSONArray("adUnits").toAdUnits(),
                metricsConfig = obj.optJSONArray("metrics").toMetricsConfig(),
                deviceConfig = obj.optJSONObject("deviceConfig").toDeviceConfig(),
                remoteLogConfig = obj.optJSONObject("remoteLogConfig").toRemoteLogConfig(),
                telemetryMetricsConfig = obj.optJSONObject("telemetryMetricsConfig")
                    .toTelemetryMetricsConfig(),
                telemetryEventsConfig = obj.optJSONObject("telemetryEventsConfig")
                    .toTelemetryEventsConfig(),
                telemetryLogsConfig = obj.optJSONObject("telemetryLogsConfig").toTelemetryLogsConfig(),
                serverTimeMs = obj.optLong("serverTimeMs", 0).takeIf { it > 0L }
            )
        )
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating instead of being reported as a bad
        // response. This catch must stay before the generic `Exception` catch, because
        // `CancellationException` is itself an `Exception`.
        throw e
    } catch (e: Exception) {
        // Errors thrown inside the converters, such as a bidder without networkName, also land
        // here. No partial config is produced.
        CXLogger.e("jsonToConfig", "Failed to parse config JSON", e)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = e)
    }
}

/**
 * Extracts the "default" endpoint URL from a JSON field that can be either:
 * - A String: returned as-is
 * - A JSONObject with "default" key: returns obj.getString("default")
 *
 * Example:
 * ```
 * "auctionEndpointURL": "https://example.com" -> "https://example.com"
 * "auctionEndpointURL": {"default": "https://example.com"} -> "https://example.com"
 * ```
 */
internal fun JSONObject.toEndpointUrl(field: String): String {
    // `get` throws when the field is absent, and the `JSONObject` branch throws when "default" is
    // missing. Numbers, arrays and JSON null fall to the `else` branch and throw as well.
    val value = get(field)
    return when (value) {
        is String -> value
        is JSONObject -> value.getString("default")
        else -> throw JSONException("Field '$field' must be either a String or JSONObject, but was ${value.javaClass.simpleName}")
    }
}

private fun JSONObject?.toRemoteLogConfig(): RemoteLogConfig? {
    // An absent remoteLogConfig object means no remote logging.
    if (this == null) return null

    // Remote logging stays off unless "enabled" is explicitly true. Every other field is ignored
    // when it is off.
    val enabled = optBoolean("enabled", false)

    if (enabled) {
        // Blank entries in messageFilters are dropped, and a missing array gives an empty filter
        // list.
        return RemoteLogConfig(
            messageFilters = optJSONArray("messageFilters")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optString(index).takeIf { it.isNotBlank() }
                }
            } ?: emptyList(),
            minLevel = when (optString("minLevel", "verbose").lowercase()) {
                "verbose" -> CloudXLogLevel.VERBOSE
                "debug" -> CloudXLogLevel.DEBUG
                "info" -> CloudXLogLevel.INFO
                "warn" -> CloudXLogLevel.WARN
                "error" -> CloudXLogLevel.ERROR

                else -> {
                    // The level is matched after lowercasing, so "WARN" and "warn" both give WARN.
                    // An unrecognised value falls back to VERBOSE, the same as an absent key.
                    CloudXLogLevel.VERBOSE
                }
            },
            durationSeconds = if (has("durationSeconds")) {
                // A present value that is zero, negative or non-numeric reads as 0 and becomes
                // null, the same as an absent key.
                optLong("durationSeconds")
                    .takeIf { it > 0L }
            } else null,

            maxEntries = if (has("maxEntries")) {
                // Same rule as durationSeconds: non-positive or non-numeric values become null.
                optInt("maxEntries").takeIf { it > 0 }
            } else null
        )
    }
    // Reached only when remote logging is not enabled.
    return null
}

/**
 * Builds ad units keyed by id, so a repeated id makes the later entry replace the earlier one.
 * Timeouts default to 10,000 ms and bid retries to 1. A missing id, name or type throws and fails
 * the whole config.
 */
private fun JSONArray.toAdUnits(): Map<String, Config.AdUnit> {
    val res = mutableMapOf<String, Config.AdUnit>()

    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)
        val id = obj.getString("id")
        val name = obj.getString("name")
        val bidResponseTimeoutMs = obj.optInt("bidResponseTimeoutMs", 10_000)
        val adLoadTimeoutMs = obj.optInt("adLoadTimeoutMs", 10_000)
        val bidRequestMaxRetries = obj.optInt("bidRequestMaxRetries", 1)

        val arbiterEnabled = obj.optBoolean("arbiterEnabled", false)

        val rawType = obj.getString("type")
        // The type is uppercased so matching ignores case, e.g. "banner" matches BANNER. `rawType`
        // is kept for the warning log.
        val type = rawType.uppercase()

        when (type) {
            "REWARDED" -> {
                // Without rewardAmount or rewardCurrency, the reward is 0 with an empty label.
                res[id] = Config.AdUnit.Rewarded(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    reward = CXReward(
                        amount = obj.optInt("rewardAmount", 0),
                        currencyLabel = obj.optString("rewardCurrency", "")
                    ),
                    arbiterEnabled = arbiterEnabled,
                )
            }

            "BANNER" -> {
                // BANNER and MREC read the same fields and differ only in the subclass created.
                // The refresh interval defaults to 30,000 ms.
                res[id] = Config.AdUnit.Banner.Standard(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    autoRefreshIntervalMs = obj.optInt("bannerRefreshRateMs", 30_000),
                    arbiterEnabled = arbiterEnabled,
                )
            }

            "MREC" -> {
                res[id] = Config.AdUnit.Banner.MREC(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    autoRefreshIntervalMs = obj.optInt("bannerRefreshRateMs", 30_000),
                    arbiterEnabled = arbiterEnabled,
                )
            }

            "INTERSTITIAL" -> {
                res[id] = Config.AdUnit.Interstitial(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    arbiterEnabled = arbiterEnabled,
                )
            }

            "NATIVE", "NATIVE_REEL" -> {
                // NATIVE_REEL produces the same `Native` unit as NATIVE.
                res[id] = Config.AdUnit.Native(
                    id = id,
                    name = name,
                    bidResponseTimeoutMillis = bidResponseTimeoutMs,
                    adapterLoadTimeoutMillis = adLoadTimeoutMs,
                    bidRequestMaxRetries = bidRequestMaxRetries,
                    arbiterEnabled = arbiterEnabled,
                )
            }

            else -> CXLogger.w("JSONArray.toAdUnits()", "unknown ad unit type: $rawType")
        }
    }

    // Unknown types are only logged and skipped, so the map can hold fewer units than the array
    // has entries.
    return res
}

/**
 * Builds bidders keyed by `AdNetwork`, merging entries that resolve to the same network rather
 * than simply overwriting them. A later entry wins for each value it actually supplies and
 * inherits the rest from the earlier merged result.
 */
private fun JSONArray.toBidders(): Map<AdNetwork, Config.Bidder> {
    val res = mutableMapOf<AdNetwork, Config.Bidder>()

    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)

        val adNetwork = obj.getString("networkName").toAdNetwork()
        val initData = obj.optJSONObject("initData") ?: JSONObject()
        val softInitTimeoutMs = obj.optLong("softInitTimeoutMs", 0).takeIf { it > 0L }
        val bidRequestExtrasTimeoutMs = obj.optLong("bidRequestExtrasTimeoutMs", 0).takeIf { it > 0L }

        val existing = res[adNetwork]

        // An empty or absent initData keeps the earlier entry's bundle. For example,
        // [{networkName:X, initData:{a:1}, softInitTimeoutMs:2000}, {networkName:X}] ends with
        // initData {a:1} and a 2000 ms soft-init timeout.
        val finalInitData = if (initData.length() == 0 && existing != null) {
            existing.initData
        } else {
            initData.toBundle()
        }

        // The fallback order is this entry's positive value, then the earlier merged value, then
        // 5000 ms.
        val finalSoftInitTimeoutMs = softInitTimeoutMs ?: existing?.softInitTimeoutMs ?: 5000L
        // Unlike the soft-init timeout, this has no default and stays null unless some entry gives
        // a positive value.
        val finalBidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs ?: existing?.bidRequestExtrasTimeoutMs

        res[adNetwork] = Config.Bidder(
            initData = finalInitData,
            softInitTimeoutMs = finalSoftInitTimeoutMs,
            bidRequestExtrasTimeoutMs = finalBidRequestExtrasTimeoutMs,
        )
    }

    return res
}

/**
 * A missing deviceConfig uses the `DeviceConfig` constructor defaults. When present, absent keys
 * give test 0 and both flags false.
 */
private fun JSONObject?.toDeviceConfig() =
    if (this == null) {
        Config.DeviceConfig()
    } else {
        Config.DeviceConfig(
            test = optInt("test", 0),
            debug = optBoolean("debug", false),
            cachedInitEnabled = optBoolean("cachedInitEnabled", false),
        )
    }

/**
 * Only the first element of the metrics array is read, and later elements are ignored.
 */
private fun JSONArray?.toMetricsConfig(): Config.MetricsConfig {
    if (this == null) return Config.MetricsConfig()

    // If the first element is missing or not an object, `meta` is null. In that case the send
    // interval is 60 s, the queue size 300 and the sample rate 1.0.
    val meta = optJSONObject(0)
    val sdkApiCalls = meta?.optJSONObject("sdkAPICalls")
    val networkCalls = meta?.optJSONObject("networkCalls")
    val bidReq = networkCalls?.optJSONObject("bidReq")
    val initSdkReq = networkCalls?.optJSONObject("initSdkReq")
    val adapterInit = networkCalls?.optJSONObject("adapterInit")
    val adapterLoad = networkCalls?.optJSONObject("adapterLoad")
    val adapterError = networkCalls?.optJSONObject("adapterError")
    val timeToFirstAd = networkCalls?.optJSONObject("timeToFirstAd")
    val bidToken = networkCalls?.optJSONObject("bidToken")

    // Each enabled flag is null when its object is absent or lacks an "enabled" key, which keeps
    // "not configured" distinct from an explicit false.
    return Config.MetricsConfig(
        sendIntervalSeconds = meta?.optLong("sendIntervalSeconds", 60) ?: 60,
        maxQueueSize = meta?.optInt("maxQueueSize", 300) ?: 300,
        sampleRate = meta?.optDouble("sampleRate", 1.0) ?: 1.0,
        sdkApiCallsEnabled = sdkApiCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        networkCallsEnabled = networkCalls?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        bidReqEnabled = bidReq?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        initSdkReqEnabled = initSdkReq?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        adapterInitEnabled = adapterInit?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        adapterLoadEnabled = adapterLoad?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        adapterErrorEnabled = adapterError?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        timeToFirstAdEnabled = timeToFirstAd?.takeIf { it.has("enabled") }?.optBoolean("enabled"),
        bidTokenEnabled = bidToken?.takeIf { it.has("enabled") }?.optBoolean("enabled")
    )
}

/**
 * An absent object gives `TelemetryMetricsConfig()` defaults.
 */
private fun JSONObject?.toTelemetryMetricsConfig(): TelemetryMetricsConfig {
    if (this == null) return TelemetryMetricsConfig()

    val metricsMap = mutableMapOf<String, TelemetryMetricConfig>()
    val metricsObject = optJSONObject("metrics")

    // Per-metric entries that are not objects are skipped. Each sample rate is clamped to 0..1,
    // e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
    metricsObject?.keys()?.forEach { key ->
        val metricObject = metricsObject.optJSONObject(key) ?: return@forEach
        metricsMap[key] = TelemetryMetricConfig(
            sampleRate = metricObject.optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0)
        )
    }

    // The send interval and queue size are floored at 1, so a configured 0 or a negative value
    // becomes 1 rather than disabling sending or queuing.
    return TelemetryMetricsConfig(
        sendIntervalSeconds = optLong("sendIntervalSeconds", 60).coerceAtLeast(1L),
        maxQueueSize = optInt("maxQueueSize", 300).coerceAtLeast(1),
        sampleRate = optDouble("sampleRate", 1.0).coerceIn(0.0, 1.0),
        metrics = metricsMap
    )
}

private fun JSONObject?.toTelemetryEventsConfig(): TelemetryEventsConfig {
    if (this == null) return TelemetryEventsConfig()

    // Retries are floored at 0 and the base delay at 0.1 s. The pending store defaults to 5 × 1024
    // × 1024 = 5,242,880 bytes with a 1024-byte floor. oncePerAuctionEvents drops blanks and
    // collapses duplicates through `toSet`.
    return TelemetryEventsConfig(
        maxRetries = optInt("maxRetries", 3).coerceAtLeast(0),
        retryBaseDelaySeconds = optDouble("retryBaseDelaySeconds", 1.0).coerceAtLeast(0.1),
        maxPendingStoreSizeBytes = optLong("maxPendingStoreSizeBytes", 5L * 1024 * 1024)
            .coerceAtLeast(1024L),
        oncePerAuctionEvents = optJSONArray("oncePerAuctionEvents")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }.toSet()
        } ?: emptySet(),
    )
}

private fun JSONObject?.toTelemetryLogsConfig(): TelemetryLogsConfig {
    if (this == null) return TelemetryLogsConfig()

    // The buffer size defaults to 300 and the flush interval to 10 s. Both are floored at 1.
    return TelemetryLogsConfig(
        maxBufferSize = optInt("maxBufferSize", 300).coerceAtLeast(1),
        flushIntervalSeconds = optLong(
            "flushIntervalSeconds",
            10L
        ).coerceAtLeast(1L),
    )
}
