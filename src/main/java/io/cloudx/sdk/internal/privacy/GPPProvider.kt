package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provider interface for accessing Global Privacy Platform (GPP) and TCF consent data.
 */
internal interface GPPProvider {

    /** Get the raw GPP string */
    fun gppString(): String?

    /**
     * Get the list of GPP Section IDs that are in effect.
     * Returns a list of section IDs (e.g., [2, 5, 7]) or null if not available.
     */
    fun gppSid(): List<Int>?

    /**
     * Decode a specific GPP section to extract consent data.
     * Returns null if section is not available or cannot be parsed.
     */
    fun decodeGpp(target: GppTarget? = null): GppConsent?

    /**
     * Extract ONLY the EU TCF section token from GPP string
     */
    fun extractTcStringFromGpp(): String?

    /** Decode a TCF TCString */
    fun decodeTcString(tcString: String): GppConsent?

    companion object {
        // This holder is shared by every call to instance, so all callers get what
        // GPPProviderImpl.create builds from the Context passed in.
        private val singleton = ContextSingleton {
            GPPProviderImpl.create(it)
        }

        /**
         * Returns the shared implementation for the given Context.
         */
        fun instance(context: Context): GPPProvider = singleton.get(context)
    }
}
