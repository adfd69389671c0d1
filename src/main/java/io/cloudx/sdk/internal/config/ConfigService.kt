/*
 * Resolves the SDK config for one app key and SDK version, preferring a cached copy and otherwise
 * waiting for a network fetch. On a cache hit, resolveConfig returns the cached config and marks a
 * refresh as pending. On a miss, it fetches, stores the result, pre-warms the auction host and
 * syncs the trusted clock. Callers must invoke startBackgroundRefresh after resolveConfig to run
 * the deferred refresh on refreshScope. cancel and wipeCache stop that refresh through the shared
 * cancelled flag and by cancelling the scope.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SessionIdProvider
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class ConfigService(
    private val appContext: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val cacheRepository: CachedConfigRepository,
    private val refreshScope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
    private val configApi: ConfigApi = ConfigApi(appContext),
    private val sdkVersion: String = SDK_VERSION,
) {

    /**
     * Written by cancel on the caller's thread and read by the refresh coroutine through isStale
     * on an IO thread. It is never reset, so once cancelled this service never launches another
     * refresh.
     */
    @Volatile
    private var cancelled = false

    /**
     * Set only on the cached path of resolveConfig and cleared by startBackgroundRefresh, so each
     * cached resolve triggers at most one refresh.
     */
    @Volatile
    private var pendingRefresh = false

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigService")

    /**
     * Every fetch gets a new session id from SessionIdProvider and the current privacy state, so
     * two calls can send different requests.
     */
    private suspend fun fetchFreshConfig(): CXResult<Config> {
        return configApi.fetchConfig(
            appKey,
            createConfigRequest(
                context = appContext,
                sessionId = SessionIdProvider.newSessionId(),
                forceTestMode = CXDebugConfig.forceTestMode,
                appKey = appKey,
                pluginVersion = pluginVersion,
                sdkVersion = sdkVersion,
                privacyService = privacyService,
            )
        )
    }

    /** Pre-warms the connection to the auction host. */
    private fun prewarmAuctionHost(config: Config) {
        CloudXHttpClient.prewarm(appContext, config.auctionEndpointUrl)
    }

    /** Fetches config from network and applies it to the cache. */
    private suspend fun refreshConfigCache() = withIOContext {
        val result = fetchFreshConfig()
        // If cancel cancelled the scope while the fetch was running, this throws
        // CancellationException and the late result is dropped before it reaches the cache.
        ensureActive()
        // isStale lets the repository check the cancelled flag again at apply time. A null return
        // means nothing was applied, so the clock is left untouched.
        val applied = cacheRepository.applyRefresh(
            appKey = appKey,
            sdkVersion = sdkVersion,
            fetched = result,
            isStale = { cancelled },
        ) ?: return@withIOContext
        syncTrustedClock(applied)
    }

    private fun syncTrustedClock(config: Config) {
        // serverTimeMs is nullable; a missing value only logs a warning and leaves the clock as it
        // was.
        if (config.serverTimeMs != null) {
            trustedClock.sync(config.serverTimeMs)
        } else {
            logger.w("TrustedClock not synced: init response missing serverTimeMs")
        }
    }

    /** Cancels in-flight refresh. Idempotent. */
    fun cancel() {
        cancelled = true
        // Cancelling the scope's Job stops the running refresh, and coroutines launched on it
        // later do not run.
        refreshScope.coroutineContext.cancel()
    }

    /**
     * Resolves config. With a cached config: returns it immediately and
     * sets [pendingRefresh]. Without one: waits for the network, applies the result
     * to the cache, pre-warms the auction host and syncs the clock.
     */
    suspend fun resolveConfig(): CXResult<Config> {
        // Warm path: cached config exists -> return immediately, schedule refresh
        cacheRepository.readCachedConfig(appKey, sdkVersion)?.let { cached ->
            logger.i("Cached init: building context from cached config; cache refresh scheduled after init")
            prewarmAuctionHost(cached)
            // The refresh is deferred rather than launched here; the caller starts it with
            // startBackgroundRefresh.
            pendingRefresh = true
            return cached.toSuccess()
        }

        // No cached config: wait for the network result
        val result = fetchFreshConfig()
        when (result) {
            is CXResult.Failure -> {
                // SDK_DISABLED is only logged differently; like any other failure, it is returned
                // without touching the cache, the clock or the prewarm.
                if (result.error.code == CloudXErrorCode.SDK_DISABLED) {
                    logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
                }
                return result.error.toFailure()
            }

            else -> {
                val config = result.requireSuccess()
                // The cold path stores the fetched config without an isStale check, unlike
                // refreshConfigCache.
                cacheRepository.applyLiveFetch(appKey, sdkVersion, config)
                prewarmAuctionHost(config)
                syncTrustedClock(config)
                return config.toSuccess()
            }
        }
    }

    /** Launches background cache refresh. No-op unless a refresh is pending and not cancelled. */
    fun startBackgroundRefresh() {
        if (!pendingRefresh || cancelled) return
        // The flag is cleared before launch, so a repeated call is a no-op.
        pendingRefresh = false
        refreshScope.launch { refreshConfigCache() }
    }

    /**
     * Cancels in-flight refresh and wipes the config cache.
     */
    fun wipeCache() {
        // cancel runs first so the cancelled flag is already set for any in-flight refresh before
        // the cache is wiped.
        cancel()
        cacheRepository.wipe()
    }

    companion object {
        /**
         * Uses the default IO scope, ConfigApi and SDK_VERSION, with a repository backed by
         * ConfigCacheStore.instance for this context.
         */
        fun create(
            appContext: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
        ): ConfigService = ConfigService(
            appContext = appContext,
            appKey = appKey,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
            trustedClock = trustedClock,
            cacheRepository = CachedConfigRepository(
                ConfigCacheStore.instance(appContext),
            ),
        )
    }
}
