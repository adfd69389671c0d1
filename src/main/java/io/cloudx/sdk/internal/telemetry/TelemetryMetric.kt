package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Sealed class hierarchy for strongly-typed telemetry metrics.
 * Each metric type has its own fields and converts to JSON inline.
 */
sealed class TelemetryMetric(
    val name: String
) {
    /** Timestamp when the metric was created (milliseconds since epoch). */
    val timestamp: Long = System.currentTimeMillis()

    /**
     * Converts this metric to JSONObject.
     */
    abstract fun toJson(): JSONObject

    // ===== Network Call Metrics =====

    /**
     * Bid request network call metric.
     */
    data class BidRequest(
        val http: TelemetryHttp
    ) : TelemetryMetric(name = "network_call_bid_req") {
        /**
         * timestamp is declared in the base class body, not in the constructor. Data-class equals
         * and hashCode therefore ignore it, so two BidRequests with equal http compare equal even
         * if they were created at different times.
         */
        override fun toJson(): JSONObject {
            // The payload is the http JSON itself, with no wrapper key and no metric-specific
            // fields added here.
            return http.toJson()
        }
    }

    /**
     * Arbiter request network call metric.
     */
    data class ArbiterRequest(
        val http: TelemetryHttp
    ) : TelemetryMetric(name = "network_call_arbiter_req") {
        override fun toJson(): JSONObject {
            return http.toJson()
        }
    }

    /**
     * SDK init request network call metric.
     */
    data class SdkInitRequest(
        val http: TelemetryHttp
    ) : TelemetryMetric(name = "network_call_sdk_init_req") {
        override fun toJson(): JSONObject {
            return http.toJson()
        }
    }

    // ===== Adapter Lifecycle Metrics =====

    /**
     * Individual adapter initialization metric.
     */
    data class AdapterInit(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric(name = "network_call_adapter_init") {
        /**
         * adNetwork and duration are always written. error is added only for a failed init.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("adNetwork", adNetwork)
                json.put("duration", duration)
                // A null error leaves the "error" key out entirely instead of writing a JSON null.
                error?.let { json.put("error", it.toJson()) }
            }
        }
    }

    /**
     * Individual adapter initialization soft timeout metric.
     */
    data class AdapterInitSoftTimeout(
        val adNetwork: String,
        val duration: Long
    ) : TelemetryMetric(name = "network_call_adapter_init_soft_timeout") {
        /**
         * There is no error field. A soft timeout is reported only through its duration.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("adNetwork", adNetwork)
                json.put("duration", duration)
            }
        }
    }

    /**
     * All adapters initialized aggregate metric.
     */
    data class AdapterInitAll(
        val duration: Long,
        val adapterCount: Int
    ) : TelemetryMetric(name = "adapter_init_all") {
        /**
         * adapterCount is written as given, so a zero count still produces the key.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
                json.put("adapterCount", adapterCount)
            }
        }
    }

    /**
     * Bid token collection from individual adapter metric.
     */
    data class BidTokenCollection(
        val adNetwork: String,
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric(name = "network_call_bid_token") {
        /**
         * This follows the same shape as AdapterInit: the error key appears only on failure.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("adNetwork", adNetwork)
                json.put("duration", duration)
                error?.let { json.put("error", it.toJson()) }
            }
        }
    }

    /**
     * All bid tokens collected aggregate metric.
     */
    data class BidTokenCollectionAll(
        val duration: Long,
        val adapterCount: Int
    ) : TelemetryMetric(name = "bid_token_collection_all") {
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
                json.put("adapterCount", adapterCount)
            }
        }
    }

    /**
     * Adapter load operation metric.
     */
    data class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val duration: Long,
        val error: TelemetryError? = null
    ) : TelemetryMetric(name = "network_call_adapter_load") {
        /**
         * The auction context is always serialized first, because it is non-null for adapter
         * loads.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("auction", auction.toJson())
                // Empty payload strings are omitted, not written as "". A blank payload and a
                // missing one give the same JSON.
                if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
                if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
                json.put("duration", duration)
                // The error key appears only when the load failed. AdapterError, by contrast,
                // always carries one.
                error?.let { json.put("error", it.toJson()) }
            }
        }
    }

    /**
     * Adapter error during load lifecycle.
     */
    data class AdapterError(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val error: TelemetryError
    ) : TelemetryMetric(name = "network_call_adapter_error") {
        /**
         * This takes the same auction and payload fields as AdapterLoad but has no duration.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("auction", auction.toJson())
                if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
                if (bidPayload.isNotEmpty()) json.put("bidTelemetryPayload", bidPayload)
                // error is non-null here, so this key is always present.
                json.put("error", error.toJson())
            }
        }
    }

    // ===== Method Call Metrics =====

    /**
     * Banner refresh operation metric.
     */
    data class BannerRefresh(
        val duration: Long
    ) : TelemetryMetric(name = "method_banner_refresh") {
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
            }
        }
    }

    /**
     * Ad load lifecycle operation metric.
     */
    data class MethodLoad(
        val duration: Long,
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val error: TelemetryError? = null
    ) : TelemetryMetric(name = "method_load") {
        /**
         * Only duration is always present. auction, the payload and error each appear only when
         * set.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
                // auction is optional here, unlike in AdapterLoad. When it is null, the "auction"
                // key is omitted.
                auction?.let { json.put("auction", it.toJson()) }
                if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
                error?.let { json.put("error", it.toJson()) }
            }
        }
    }

    /**
     * Ad show lifecycle operation metric.
     */
    data class MethodShow(
        val duration: Long,
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val error: TelemetryError? = null
    ) : TelemetryMetric(name = "method_show") {
        /**
         * This uses the same field rules as MethodLoad under a different metric name.
         */
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
                auction?.let { json.put("auction", it.toJson()) }
                if (auctionPayload.isNotEmpty()) json.put("auctionTelemetryPayload", auctionPayload)
                error?.let { json.put("error", it.toJson()) }
            }
        }
    }

    /** createBanner() factory method timing. */
    data class CreateBanner(val duration: Long) : TelemetryMetric(name = "method_create_banner") {
        /**
         * A fresh JSONObject is built on each call, so callers may modify the result without
         * affecting later calls.
         */
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("duration", duration)
        }
    }

    /** createInterstitial() factory method timing. */
    data class CreateInterstitial(val duration: Long) : TelemetryMetric(name = "method_create_interstitial") {
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("duration", duration)
        }
    }

    /** createRewarded() factory method timing. */
    data class CreateRewarded(val duration: Long) : TelemetryMetric(name = "method_create_rewarded") {
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("duration", duration)
        }
    }

    /** createMrec() factory method timing. */
    data class CreateMrec(val duration: Long) : TelemetryMetric(name = "method_create_mrec") {
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("duration", duration)
        }
    }

    /** createNative() factory method timing. */
    data class CreateNative(val duration: Long) : TelemetryMetric(name = "method_create_native") {
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("duration", duration)
        }
    }

    /** initialize() method timing. */
    data class SdkInit(val duration: Long, val error: TelemetryError? = null) : TelemetryMetric(name = "method_init") {
        /**
         * error is added only when initialize() failed. A successful init serializes duration
         * alone.
         */
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("duration", duration)
            error?.let { json.put("error", it.toJson()) }
        }
    }

    // ===== Renderer Lifecycle Metrics =====

    /**
     * Renderer lifecycle errors.
     *
     * [metricName] is used as the metric name and distinguishes the error type.
     * The error is described either by [reason] or by [errorDomain]/[errorCode];
     * the latter are serialized under a nested "error" object.
     */
    data class RendererError(
        val rendererContext: RendererTelemetryContext,
        val metricName: String,
        val reason: String? = null,
        val errorDomain: String? = null,
        val errorCode: Int? = null,
        /** Optional duration, serialized as "duration". */
        val value: Long? = null,
    ) : TelemetryMetric(name = metricName) {
        /**
         * The metric name comes from the caller through metricName, so two RendererError instances
         * can carry different names. The name is not part of this JSON.
         */
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("renderer", rendererContext.toRendererJson())
            reason?.let { json.put("reason", it) }
            // The value field is serialized under the key "duration". The key is left out when
            // value is null.
            value?.let { json.put("duration", it) }
            // The nested "error" object is written only when a domain or a code is present. It
            // holds just the fields that are set, so errorCode = 3 with no domain gives
            // {"error":{"code":3}}. Nothing stops reason and the nested error from both being
            // written.
            if (errorDomain != null || errorCode != null) {
                JSONObject().also { errJson ->
                    errorDomain?.let { errJson.put("domain", it) }
                    errorCode?.let { errJson.put("code", it) }
                    json.put("error", errJson)
                }
            }
        }
    }

    // ===== Timing Metrics =====

    /**
     * Bid to auction latency.
     */
    data class BidToAuction(
        val duration: Long
    ) : TelemetryMetric(name = "bid_to_auction_latency") {
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
            }
        }
    }

    /**
     * Time to first ad.
     */
    data class TimeToFirstAd(
        val duration: Long
    ) : TelemetryMetric(name = "network_call_time_to_first_ad") {
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
            }
        }
    }

    /**
     * Ad load to bid latency.
     */
    data class LoadToBid(
        val duration: Long
    ) : TelemetryMetric(name = "ad_load_to_bid_latency") {
        override fun toJson(): JSONObject {
            return JSONObject().also { json ->
                json.put("duration", duration)
            }
        }
    }

    // ===== Adapter Discovery Metrics =====

    /**
     * Adapter discovery failure.
     * [className] is the adapter class name that failed.
     */
    data class AdapterDiscoveryFailure(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric(name = "adapter_discovery_failure") {
        /**
         * Both keys are always present, because className and error are non-null.
         */
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("className", className)
            json.put("error", error.toJson())
        }
    }

    // ===== Adapter Compatibility Metrics =====

    /**
     * Adapter compatibility failure.
     * [network] is the network the failure relates to.
     */
    data class AdapterCompatibilityFailure(
        val network: String,
        val error: TelemetryError,
    ) : TelemetryMetric(name = "adapter_compatibility_failure") {
        /**
         * Both keys are always present, because network and error are non-null.
         */
        override fun toJson(): JSONObject = JSONObject().also { json ->
            json.put("network", network)
            json.put("error", error.toJson())
        }
    }

    // ===== MethodSet* Metrics =====

    /**
     * setUserKeyValues method call metric.
     */
    data object SetUserKeyValues : TelemetryMetric(name = "method_set_user_key_values") {
        /**
         * A data object is a single shared instance, so its timestamp is read once, when the
         * object is first initialized, and every later use reports that same value. A new empty
         * JSONObject is returned on each call, so the metric is carried only by its name.
         */
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * setAppKeyValues method call metric.
     */
    data object SetAppKeyValues : TelemetryMetric(name = "method_set_app_key_values") {
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * Do-not-sell setter method call metric.
     */
    data object SetDoNotSell : TelemetryMetric(name = "method_set_do_not_sell") {
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * User consent setter method call metric.
     */
    data object SetHasUserConsent : TelemetryMetric(name = "method_set_has_user_consent") {
        override fun toJson(): JSONObject = JSONObject()
    }

    /**
     * Hashed user id setter method call metric.
     */
    data object SetHashedUserId : TelemetryMetric(name = "method_set_hashed_user_id") {
        override fun toJson(): JSONObject = JSONObject()
    }
}
