package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Keeps the raw JSON of the last cacheable config in shared preferences. Only one config is
 * stored; it is returned only for the app key and SDK version it was written for.
 */
internal class ConfigCacheStore private constructor(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(appKey: String, sdkVersion: String): String? {
        if (prefs.getString(KEY_APP_KEY, null) != appKey) return null
        if (prefs.getString(KEY_SDK_VERSION, null) != sdkVersion) return null
        return prefs.getString(KEY_RAW, null)
    }

    fun write(appKey: String, sdkVersion: String, raw: String) {
        prefs.edit()
            .putString(KEY_APP_KEY, appKey)
            .putString(KEY_SDK_VERSION, sdkVersion)
            .putString(KEY_RAW, raw)
            .apply()
    }

    fun wipe() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "cloudx_config_cache"
        private const val KEY_APP_KEY = "app_key"
        private const val KEY_SDK_VERSION = "sdk_version"
        private const val KEY_RAW = "raw_config"

        private val singleton = ContextSingleton { context: Context -> ConfigCacheStore(context.applicationContext) }

        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }
}
