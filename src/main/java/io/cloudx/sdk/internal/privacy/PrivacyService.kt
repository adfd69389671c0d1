package io.cloudx.sdk.internal.privacy

import android.content.Context

/**
 * The privacy signals sent with requests, read from the IAB keys each time they are asked for.
 */
internal class PrivacyService(
    context: Context,
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
) {
    fun gdprApplies(): Boolean? = tcfProvider.gdprApplies()

    /** The TCF string, or the EU TCF section of the GPP string when the CMP wrote only GPP. */
    fun tcString(): String? = tcfProvider.tcString() ?: gppProvider.extractTcStringFromGpp()

    /**
     * The IAB US Privacy string; without one, a string built from the manual do-not-sell value
     * ("1-Y-" opted out, "1-N-" not), or null when that is not set either.
     */
    fun resolveUsPrivacyString(): String? =
        usPrivacyProvider.usPrivacyString()
            ?: ManualPrivacyState.isDoNotSell?.let { if (it) "1-Y-" else "1-N-" }

    fun gppString(): String? = gppProvider.gppString()

    fun gppSid(): List<Int>? = gppProvider.gppSid()
}

/**
 * Consent from the TCF string (or the GPP EU TCF section): true when purposes 1 and 7 are
 * consented. Null when GDPR does not apply or there is no string to decode.
 */
internal fun resolveIabGdprConsent(tcf: TCFProvider, gpp: GPPProvider): Boolean? {
    if (tcf.gdprApplies() == false) return null
    val tcString = tcf.tcString() ?: gpp.extractTcStringFromGpp() ?: return null
    val consent = gpp.decodeTcString(tcString) ?: return null
    return consent.purposeConsent1 && consent.purposeConsent7
}

/**
 * The third character of the US Privacy string is the opt-out of sale: 'Y' true, 'N' false;
 * anything else, or no string, gives null.
 */
internal fun resolveIabUsPrivacyDoNotSell(usp: USPrivacyProvider): Boolean? =
    when (usp.usPrivacyString()?.getOrNull(2)?.uppercaseChar()) {
        'Y' -> true
        'N' -> false
        else -> null
    }
