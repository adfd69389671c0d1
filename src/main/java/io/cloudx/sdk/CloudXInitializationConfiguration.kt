/*
 * Collects settings for SDK initialization through a builder that only this module can construct,
 * so callers start from builder(appKey). The plugin version stays null unless setPluginVersion is
 * called before build.
 */
package io.cloudx.sdk

class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val pluginVersion: String?
) {
    companion object {
        @JvmStatic
        fun builder(appKey: String) = Builder(appKey)
    }

    class Builder internal constructor(private val appKey: String) {
        private var pluginVersion: String? = null

        fun setPluginVersion(pluginVersion: String) = apply {
            this.pluginVersion = pluginVersion
        }

        fun build(): CloudXInitializationConfiguration {
            return CloudXInitializationConfiguration(
                appKey = appKey,
                pluginVersion = pluginVersion
            )
        }
    }
}
