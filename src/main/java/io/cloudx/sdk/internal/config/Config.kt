/*
 * Holds the parsed SDK configuration as immutable data: account identity, endpoint URLs,
 * per-network bidder settings, per-ad-unit settings and telemetry settings. Ad units form a sealed
 * hierarchy, so code can branch exhaustively on Rewarded, Interstitial, Native and the two Banner
 * kinds, while every unit shares its timeouts, retry count and arbiter flag. isArbiterEnabledFor
 * needs both the config-level endpoint and the unit-level flag. The nested classes carry defaults
 * that apply when a value is left out at construction.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig

/**
 * SDK configuration for one app key, as parsed by [jsonToConfig]. [rawJson] is the response body
 * it was parsed from, kept so the config can be cached; it is null for a config read back from the
 * cache.
 */
internal data class Config(
    val accountId: String,
    val accountName: String,
    val country: String,
    val configPayload: String,
    val auctionEndpointUrl: String,
    val arbiterEndpointUrl: String?,
    val arbiterTimeoutMs: Long?,
    val neftaInitUrl: String?,
    val sdkInitEndpointUrl: String?,
    val sdkBidReqEndpointUrl: String?,
    val sdkLoadSuccessEndpointUrl: String?,
    val sdkLossEndpointUrl: String?,
    val sdkImpressionEndpointUrl: String?,
    val sdkClickEndpointUrl: String?,
    val sdkRewardEndpointUrl: String?,
    val sdkAdRevenueEndpointUrl: String?,
    val sdkErrorEndpointUrl: String?,
    val sdkMetricsEndpointUrl: String?,
    val sdkCrashEndpointUrl: String?,
    val sdkLogEndpointUrl: String?,
    val bidders: Map<AdNetwork, Bidder>,
    val adUnits: Map<String, AdUnit>,
    val metricsConfig: MetricsConfig,
    val deviceConfig: DeviceConfig,
    val remoteLogConfig: RemoteLogConfig?,
    val telemetryMetricsConfig: TelemetryMetricsConfig,
    val telemetryEventsConfig: TelemetryEventsConfig,
    val telemetryLogsConfig: TelemetryLogsConfig,
    val serverTimeMs: Long?,
    val rawJson: String? = null,
) {

    /**
     * Settings for one bidder network. Because bidders is keyed by AdNetwork, each network has at
     * most one entry.
     */
    data class Bidder(
        val initData: Bundle,
        val softInitTimeoutMs: Long,
        val bidRequestExtrasTimeoutMs: Long?,
    )

    /**
     * Defaults apply when a value is left out at construction: test 0, debug off and cached init
     * off.
     */
    data class DeviceConfig(
        val test: Int = 0,
        val debug: Boolean = false,
        val cachedInitEnabled: Boolean = false,
    )

    /** A null flag means the server did not specify it. */
    data class MetricsConfig(
        val sendIntervalSeconds: Long = 60,
        val maxQueueSize: Int = 300,
        val sampleRate: Double = 1.0,
        val sdkApiCallsEnabled: Boolean? = null,
        val networkCallsEnabled: Boolean? = null,
        val bidReqEnabled: Boolean? = null,
        val initSdkReqEnabled: Boolean? = null,
        val adapterInitEnabled: Boolean? = null,
        val adapterLoadEnabled: Boolean? = null,
        val adapterErrorEnabled: Boolean? = null,
        val timeToFirstAdEnabled: Boolean? = null,
        val bidTokenEnabled: Boolean? = null,
    )

    /**
     * The settings every ad unit kind shares, so callers can read timeouts, retries and the
     * arbiter flag without checking the kind.
     */
    sealed interface AdUnit {
        val id: String
        val name: String
        /**
         * Timeouts here are Int milliseconds, while the config-level arbiterTimeoutMs is a
         * nullable Long.
         */
        val bidResponseTimeoutMillis: Int
        val adapterLoadTimeoutMillis: Int
        val bidRequestMaxRetries: Int
        /**
         * This flag alone does not turn the arbiter on. isArbiterEnabledFor also requires
         * arbiterEndpointUrl to be non-null.
         */
        val arbiterEnabled: Boolean

        /**
         * Rewarded is the only kind that carries a reward.
         */
        data class Rewarded(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Int,
            override val adapterLoadTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int,
            override val arbiterEnabled: Boolean,
            val reward: CloudXReward,
        ) : AdUnit

        /**
         * Has exactly the common fields, with nothing added.
         */
        data class Interstitial(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Int,
            override val adapterLoadTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int,
            override val arbiterEnabled: Boolean,
        ) : AdUnit

        /**
         * Same fields as Interstitial; only the type tells the two apart.
         */
        data class Native(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Int,
            override val adapterLoadTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int,
            override val arbiterEnabled: Boolean,
        ) : AdUnit

        /**
         * The banner kinds add an auto-refresh interval in milliseconds.
         */
        sealed interface Banner : AdUnit {
            val autoRefreshIntervalMs: Int

            data class Standard(
                override val id: String,
                override val name: String,
                override val bidResponseTimeoutMillis: Int,
                override val adapterLoadTimeoutMillis: Int,
                override val bidRequestMaxRetries: Int,
                override val arbiterEnabled: Boolean,
                override val autoRefreshIntervalMs: Int,
            ) : Banner

            /**
             * Has the same fields as Standard, so code tells the two apart only by type.
             */
            data class MREC(
                override val id: String,
                override val name: String,
                override val bidResponseTimeoutMillis: Int,
                override val adapterLoadTimeoutMillis: Int,
                override val bidRequestMaxRetries: Int,
                override val arbiterEnabled: Boolean,
                override val autoRefreshIntervalMs: Int,
            ) : Banner
        }
    }
}

/** The arbiter runs for an ad unit only when the config has an arbiter endpoint and the unit enables it. */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    arbiterEndpointUrl != null && adUnit.arbiterEnabled
