package io.cloudx.sdk.internal.advertisingid

/**
 * Immutable snapshot of the device's advertising identifier as reported by Google Play Services.
 *
 * @property advertisingId The raw GAID, or [AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID] when the user
 *   has opted out of ads personalization or the GAID could not be retrieved.
 * @property isLimitAdTrackingEnabled Whether the user has opted out of ads personalization.
 */
internal data class AdvertisingIdData(
  val advertisingId: String,
  val isLimitAdTrackingEnabled: Boolean
)
