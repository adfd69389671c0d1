package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Forwards CloudX privacy updates to adapters that implement
 * [CloudXAdapterPrivacyHandler].
 *
 * Handlers are discovered via reflection using the adapter package prefix from [AdNetwork].
 *
 * Resolution: IAB (CMP) values take priority; manual values fill where IAB values are absent.
 * Changes to IAB privacy keys in SharedPreferences or to the manual state trigger a push
 * while listening.
 */
class AdapterPrivacyForwarder internal constructor(
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = createIabSharedPreferences(context),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    handlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("AdapterPrivacyForwarder"),
) {

    private val logger = CXLogger.forComponent("AdapterPrivacyForwarder")

    /**
     * Adapter privacy handlers keyed by network. Injectable for testing;
     * defaults to reflection-based discovery.
     */
    private val handlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        // An injected map, even an empty one, skips discovery. Lazy, so the reflection runs on
        // first use rather than at construction.
        handlers ?: discoverHandlers()
    }

    /**
     * Reflectively discovers privacy handler classes for each adapter.
     * Pattern: `<PackagePrefix>PrivacyHandler`
     */
    private fun discoverHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        // Networks with no package prefix, no class by that name, or a class not implementing the
        // handler interface are left out of the map.
        return AdNetwork.entries.mapNotNull { network ->
            val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            val className = "${prefix}PrivacyHandler"
            val handler = AdapterObjectLoader.load(className, logger, tracker) as? CloudXAdapterPrivacyHandler
            if (handler != null) {
                logger.d("Discovered privacy handler for ${network.networkName}")
                network to handler
            } else {
                null
            }
        }.toMap()
    }

    /**
     * Only the listed IAB keys trigger a push. A null key, as reported when preferences are
     * cleared on newer Android versions, is not in the set and is ignored.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key — pushing to adapters")
            pushToAdaptersAsync()
        }
    }

    /**
     * Starts reacting to IAB SharedPreferences changes and manual privacy changes.
     */
    fun startListening() {
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // This is a single slot: assigning it replaces any callback another instance set, and
        // stopListening clears it for everyone.
        ManualPrivacyState.onChanged = { pushToAdaptersAsync() }
        logger.d("Started listening for privacy changes")
    }

    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.onChanged = null
        // Cancels pushes still running but keeps the scope usable, so pushes run again after
        // startListening.
        listenerScope.coroutineContext.cancelChildren()
        logger.d("Stopped listening for privacy changes")
    }

    /**
     * Pushes the currently resolved privacy settings to all handlers, blocking until done.
     */
    fun pushToAdapters() {
        // Blocks the calling thread until every handler has returned or failed.
        runBlocking { pushToAllHandlers() }
    }

    private fun pushToAdaptersAsync() {
        listenerScope.launch { pushToAllHandlers() }
    }

    /**
     * coroutineScope waits for all per-handler children. Ordinary exceptions are caught per
     * handler, so one failing adapter never stops the others.
     */
    private suspend fun pushToAllHandlers() = coroutineScope {
        // Resolved values come first, then the raw manual values, so adapters can see both.
        val settings = CXAdapterPrivacySettings(
            resolveHasUserConsent(),
            resolveIsDoNotSell(),
            ManualPrivacyState.hasUserConsent,
            ManualPrivacyState.isDoNotSell,
        )
        logger.d("Pushing privacy to ${handlers.size} adapters: $settings")

        handlers.map { (network, handler) ->
            async(dispatcher) {
                try {
                    val params = AdapterParamsFactory.createPrivacyParams(
                        context,
                        settings,
                        "${network}PrivacyHandler",
                    )
                    handler.updatePrivacySettings(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $network", e)
                }
            }
        }.awaitAll()
    }

    /** IAB consent when available, otherwise the manually set value. */
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider) ?: ManualPrivacyState.hasUserConsent

    /**
     * GPP (US-CA, then US national) first, then the legacy US Privacy string,
     * then the manually set value.
     */
    internal fun resolveIsDoNotSell(): Boolean? {
        // A GPP US-CA section takes precedence over US national. Any decoded GPP section wins over
        // the US Privacy string and the manual value.
        val consent = gppProvider.decodeGpp(GppTarget.US_CA)
            ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
        if (consent != null) {
            return consent.requiresPiiRemoval()
        }
        return resolveIabUsPrivacyDoNotSell(usPrivacyProvider) ?: ManualPrivacyState.isDoNotSell
    }

    companion object {
        /** Keys we listen for via SharedPreferences change callback. */
        private val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID",
        )
    }
}
