package io.cloudx.sdk.internal.state

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Persisted device signals (installer, App Set ID, GAID, carrier), kept across process launches.
 *
 * A string may be stored as an explicit null: [contains] is true for it afterwards, so providers
 * can tell "resolved to nothing" from "never resolved".
 */
internal class DeviceIdStore(private val prefs: SharedPreferences) {

    fun contains(key: String): Boolean = prefs.contains(key) || prefs.contains(nullMarker(key))

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) {
        // SharedPreferences drops a key written as null, so a null is kept as a marker key instead.
        val editor = prefs.edit()
        if (value == null) {
            editor.remove(key).putBoolean(nullMarker(key), true)
        } else {
            editor.putString(key, value).remove(nullMarker(key))
        }
        editor.apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun nullMarker(key: String) = "$key$NULL_SUFFIX"

    companion object {
        private const val PREFS_NAME = "cloudx_device_ids"
        private const val NULL_SUFFIX = "__null"

        private val singleton = ContextSingleton { context ->
            DeviceIdStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }

        fun instance(context: Context): DeviceIdStore = singleton.get(context)
    }
}
