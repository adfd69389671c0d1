/*
 * Lists the error codes that the SDK and its adapters report, each pairing a number with a short
 * description. The hundreds digit names the area, so 403 is an adapter error. Within each area the
 * numbers run without gaps; for example, the adapter codes run from 400 to 413.
 */
package io.cloudx.sdk

/**
 * Error codes. Numbers are grouped by area: 1xx SDK state, 2xx network, 3xx ad, 4xx adapter.
 */
enum class CloudXErrorCode(val code: Int, val description: String) {
    // SDK state
    NOT_INITIALIZED(100, "SDK is not initialized"),
    SDK_DISABLED(101, "SDK is disabled"),
    ADS_DISABLED(102, "Ads are disabled"),
    INVALID_APP_KEY(103, "Invalid app key"),
    INTERNAL_ERROR(104, "Internal error"),

    // Network
    NETWORK_ERROR(200, "Network error"),
    NETWORK_TIMEOUT(201, "Network request timed out"),
    NETWORK_INVALID_RESPONSE(202, "Invalid server response"),
    NETWORK_SERVER_ERROR(203, "Server error"),
    NETWORK_CLIENT_ERROR(204, "Client request error"),
    NETWORK_TOO_MANY_REQUESTS(205, "Too many requests"),

    // Ad
    NO_FILL(300, "No fill"),
    INVALID_AD_UNIT(301, "Invalid ad unit"),
    AD_NOT_READY(302, "Ad is not ready"),

    // Adapter
    ADAPTER_NO_FILL(400, "Adapter has no fill"),
    ADAPTER_TIMEOUT(401, "Adapter timed out"),
    ADAPTER_NO_CONNECTION(402, "Adapter has no connection"),
    /**
     * The catch-all for both adapter mappers: unmatched Meta codes and Mintegral messages without
     * a known phrase end up here, as do empty bidder tokens and buyer UIDs.
     */
    ADAPTER_INTERNAL_ERROR(403, "Adapter internal error"),
    ADAPTER_INVALID_CONFIGURATION(404, "Adapter configuration is invalid"),
    ADAPTER_INVALID_SERVER_EXTRAS(405, "Adapter server extras are invalid"),
    ADAPTER_INVALID_LOAD_STATE(406, "Adapter is in an invalid load state"),
    ADAPTER_NOT_INITIALIZED(407, "Adapter is not initialized"),
    /**
     * Used when a network SDK's own init reports failure; missing credentials use 404 instead.
     */
    ADAPTER_INITIALIZATION_ERROR(408, "Adapter initialization failed"),
    ADAPTER_AD_NOT_READY(409, "Adapter ad is not ready"),
    ADAPTER_AD_EXPIRED(410, "Adapter ad expired"),
    ADAPTER_DISPLAY_FAILED(411, "Adapter failed to display the ad"),
    ADAPTER_MISSING_NATIVE_AD_ASSETS(412, "Native ad is missing required assets"),
    ADAPTER_BID_TOKEN_TIMEOUT(413, "Adapter bid token timed out"),
}
