package io.cloudx.sdk.internal.privacy

/**
 * Consent decoded from a TCF string (purposes 1 and 7, vendor consent) or from a GPP US section
 * (sale and sharing opt-outs). Fields a section does not carry stay false.
 */
data class GppConsent(
    val purposeConsent1: Boolean = false,
    val purposeConsent7: Boolean = false,
    val vendorConsent: Boolean = false,
    val saleOptOut: Boolean = false,
    val sharingOptOut: Boolean = false,
) {
    /** True when the user opted out of the sale or the sharing of personal data. */
    fun requiresPiiRemoval(): Boolean = saleOptOut || sharingOptOut
}
