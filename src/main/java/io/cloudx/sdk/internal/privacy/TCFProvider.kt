package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB TCF v2 keys a consent management platform writes to the default preferences.
 */
internal class TCFProvider(private val prefs: SharedPreferences) {

    /** IABTCF_gdprApplies: 1 true, 0 false, null when absent. Some CMPs store it as a string. */
    fun gdprApplies(): Boolean? =
        when (prefs.all["IABTCF_gdprApplies"]?.toString()?.trim()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }

    fun tcString(): String? = prefs.getString("IABTCF_TCString", null)?.takeIf { it.isNotBlank() }

    companion object {
        private val singleton = ContextSingleton { TCFProvider(createIabSharedPreferences(it)) }

        fun instance(context: Context): TCFProvider = singleton.get(context)
    }
}
