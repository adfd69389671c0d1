/*
 * Checks that an ad unit id exists in the SDK configuration with the requested ad type. The result
 * is either a typed success or an INVALID_AD_UNIT failure. Each validator looks the id up in
 * adUnits and asks createAdUnitError for a problem. Only when there is none does it cast the entry
 * to its concrete subtype. A missing id reports the configured ids of the requested type, while a
 * type mismatch reports the requested and actual type names.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError

/**
 * MREC and Standard banners map to different AdType values, so the equality checks below tell the
 * two banner kinds apart.
 */
internal fun Config.AdUnit.toAdType(): AdType? = when (this) {
    is Config.AdUnit.Banner.MREC -> AdType.Banner.MREC
    is Config.AdUnit.Banner.Standard -> AdType.Banner.Standard
    is Config.AdUnit.Interstitial -> AdType.Interstitial
    is Config.AdUnit.Native -> AdType.Native
    is Config.AdUnit.Rewarded -> AdType.Rewarded
}

/**
 * Banners need an explicit expected type because two banner kinds exist. Whichever kind the caller
 * gives must match the entry, and the success value is typed as the shared Banner supertype.
 */
internal fun Config.validateBannerAdUnit(
    adUnitId: String,
    expectedAdType: AdType,
): CXResult<Config.AdUnit.Banner> {
    val adUnit = adUnits[adUnitId]
    // The non-null assertion and cast rely on createAdUnitError returning null only for a non-null
    // entry whose mapped type equals the expected one.
    return createAdUnitError(adUnitId, adUnit, expectedAdType)?.let { error ->
        CXResult.Failure(error)
    } ?: @Suppress("UnsafeCallOnNullableType") CXResult.Success(
        adUnit!! as Config.AdUnit.Banner,
    )
}

internal fun Config.validateInterstitialAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.Interstitial> {
    val adUnit = adUnits[adUnitId]
    return createAdUnitError(adUnitId, adUnit, AdType.Interstitial)?.let { error ->
        CXResult.Failure(error)
    } ?: @Suppress("UnsafeCallOnNullableType") CXResult.Success(
        adUnit!! as Config.AdUnit.Interstitial,
    )
}

internal fun Config.validateNativeAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.Native> {
    val adUnit = adUnits[adUnitId]
    return createAdUnitError(adUnitId, adUnit, AdType.Native)?.let { error ->
        CXResult.Failure(error)
    } ?: @Suppress("UnsafeCallOnNullableType") CXResult.Success(
        adUnit!! as Config.AdUnit.Native,
    )
}

internal fun Config.validateRewardedAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.Rewarded> {
    val adUnit = adUnits[adUnitId]
    return createAdUnitError(adUnitId, adUnit, AdType.Rewarded)?.let { error ->
        CXResult.Failure(error)
    } ?: @Suppress("UnsafeCallOnNullableType") CXResult.Success(
        adUnit!! as Config.AdUnit.Rewarded,
    )
}

private fun Config.createAdUnitError(
    adUnitId: String,
    adUnit: Config.AdUnit?,
    expectedAdType: AdType,
): CloudXError? = when {
    // A missing id yields a message listing the other ids of the expected type. For example, with
    // units i1 (Interstitial) and b1 (Banner), a lookup of abc as Interstitial lists only i1.
    adUnit == null -> createAdUnitErrorMessage(adUnitId, expectedAdType).let { message ->
        CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(message)
    }

    // Equality is exact, so requesting MREC for an id configured as a Standard banner fails here.
    adUnit.toAdType() != expectedAdType -> {
        val actualAdType = adUnit.toAdType()
        val message = "Ad unit '$adUnitId' exists but has wrong ad type. " +
            "Requested: ${expectedAdType::class.java.simpleName}, " +
            "Actual: ${actualAdType?.javaClass?.simpleName ?: "Unknown"}."
        CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(message)
    }

    else -> null
}

private fun Config.createAdUnitErrorMessage(
    adUnitId: String,
    expectedAdType: AdType,
): String {
    // Ids are joined in the map's iteration order; if none match, the brackets are empty.
    val availableAdUnits = adUnits.filterValues { it.toAdType() == expectedAdType }.keys.joinToString(", ")
    return "Ad unit '$adUnitId' not found in SDK configuration. " +
        "Available ${expectedAdType.name} ad units: [$availableAdUnits]."
}
