/*
 * Gives the US Privacy string stored under IABUSPrivacy_String in the IAB preferences. Callers get
 * the provider from instance, which goes through a ContextSingleton built from a context.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB US Privacy (CCPA) string, e.g. "1YNN", from the default preferences.
 */
internal class USPrivacyProvider(private val prefs: SharedPreferences) {

    /**
     * A blank or missing value gives null, so resolveUsPrivacyString falls back to the manual
     * do-not-sell value.
     */
    fun usPrivacyString(): String? =
        prefs.getString("IABUSPrivacy_String", null)?.takeIf { it.isNotBlank() }

    companion object {
        private val singleton = ContextSingleton { USPrivacyProvider(createIabSharedPreferences(it)) }

        fun instance(context: Context): USPrivacyProvider = singleton.get(context)
    }
}
