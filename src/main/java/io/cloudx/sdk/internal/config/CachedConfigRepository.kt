/*
 * Keeps the raw config JSON in a store keyed by app key and SDK version, so a later cold start can
 * begin from it. The config's cachedInitEnabled flag decides whether a fresh config is stored or
 * the cache is cleared. Writes and wipes go through cacheLock, so live fetches, refreshes and
 * explicit wipes do not interleave.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult

internal class CachedConfigRepository(
    private val cacheStore: ConfigCacheStore,
) {
    private val cacheLock = Any()

    /**
     * Writes only when the config allows cached init and carries its raw JSON; otherwise it wipes
     * the cache only if asked. It returns the same config unchanged.
     */
    private fun applyFreshConfig(
        appKey: String,
        sdkVersion: String,
        config: Config,
        wipeIfNotCached: Boolean,
    ): Config {
        val raw = config.rawJson
        if (config.deviceConfig.cachedInitEnabled && raw != null) {
            cacheStore.write(appKey, sdkVersion, raw)
        } else if (wipeIfNotCached) {
            cacheStore.wipe()
        }
        return config
    }

    /**
     * A live fetch never wipes, so a config that disables caching leaves any earlier payload in
     * place.
     */
    fun applyLiveFetch(
        appKey: String,
        sdkVersion: String,
        config: Config,
    ) {
        synchronized(cacheLock) {
            applyFreshConfig(appKey, sdkVersion, config, wipeIfNotCached = false)
        }
    }

    fun applyRefresh(
        appKey: String,
        sdkVersion: String,
        fetched: CXResult<Config>,
        isStale: () -> Boolean = { false },
    ): Config? {
        synchronized(cacheLock) {
            // Staleness is checked inside the lock, so a refresh that was superseded while waiting
            // returns null and leaves the cache untouched.
            if (isStale()) return null
            return when (fetched) {
                is CXResult.Success ->
                    applyFreshConfig(appKey, sdkVersion, fetched.value, wipeIfNotCached = true)

                is CXResult.Failure -> {
                    // Only an SDK_DISABLED failure clears the cache; any other failure keeps the
                    // previous payload.
                    if (fetched.error.code == CloudXErrorCode.SDK_DISABLED) {
                        cacheStore.wipe()
                    }
                    null
                }
            }
        }
    }

    /**
     * Cached config is returned only when [Config.DeviceConfig.cachedInitEnabled] is true.
     * When parsing succeeds but the config disables cache for next cold start, or parsing fails,
     * the stored payload is wiped so it is not reused.
     */
    suspend fun readCachedConfig(
        appKey: String,
        sdkVersion: String,
    ): Config? {
        val stored = cacheStore.read(appKey, sdkVersion) ?: return null
        // Reading and parsing run outside the lock; only the wipes below take it.
        return when (val parsed = jsonToConfig(stored)) {
            is CXResult.Success -> if (parsed.value.deviceConfig.cachedInitEnabled) {
                parsed.value
            } else {
                synchronized(cacheLock) { cacheStore.wipe() }
                null
            }

            is CXResult.Failure -> {
                synchronized(cacheLock) { cacheStore.wipe() }
                null
            }
        }
    }

    fun wipe() {
        synchronized(cacheLock) {
            cacheStore.wipe()
        }
    }
}
