package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Manages ILRD (impression-level revenue data) providers.
 * Delegates subscribe/unsubscribe to the providers and merges their events into [events].
 */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdService"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("IlrdService")

    /**
     * No replay and no buffer: emit suspends until every current collector takes the value, and
     * values emitted while nothing collects are dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    // One events collector per subscribed provider.
    private val collectors = mutableMapOf<IlrdProvider.Platform, Job>()

    fun subscribe(): CXResult<Unit> {
        // One provider subscribing is enough for overall success; with an empty providers map this
        // stays false and the call fails.
        var anySuccess = false
        for ((_, provider) in providers) {
            // A failing provider is logged and skipped, and the remaining providers are still
            // subscribed.
            when (val result = provider.subscribe()) {
                is CXResult.Success -> {
                    anySuccess = true
                    // Collect from the provider and merge into the unified events flow, replacing
                    // the collector of an earlier subscribe.
                    collectors.put(provider.platform, provider.events
                        .onEach { _events.emit(it) }
                        .launchIn(scope))?.cancel()
                }
                is CXResult.Failure -> {
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${result.error.formattedMessage}")
                }
            }
        }
        return if (anySuccess) Unit.toSuccess() else CloudXErrorCode.INTERNAL_ERROR.toFailure("All ILRD providers failed to subscribe")
    }

    /**
     * Every provider is asked to unsubscribe even if an earlier one fails, and its collector is
     * stopped.
     */
    fun unsubscribe() {
        for ((_, provider) in providers) {
            collectors.remove(provider.platform)?.cancel()
            val result = provider.unsubscribe()
            if (result is CXResult.Failure) {
                logger.w("ILRD provider ${provider.platform} failed to unsubscribe: ${result.error.formattedMessage}")
            }
        }
    }

    companion object {
        private const val TAG = "IlrdService"
    }
}
