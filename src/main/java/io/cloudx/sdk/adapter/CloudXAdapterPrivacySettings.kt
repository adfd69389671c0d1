package io.cloudx.sdk.adapter

/**
 * Privacy signals for adapters. [hasUserConsent] and [isDoNotSell] are the resolved values (IAB
 * strings first, manual values where those are absent); the manual ones are what the app set.
 * Null means unknown.
 */
interface CloudXAdapterPrivacySettings {
    val hasUserConsent: Boolean?
    val isDoNotSell: Boolean?
    val manualHasUserConsent: Boolean?
    val manualIsDoNotSell: Boolean?
}
