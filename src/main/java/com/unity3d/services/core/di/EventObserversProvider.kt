/*
 * Bundles the operative, diagnostic and transaction event observers into one EventObservers value,
 * each pulled from the registry. Each observer comes from whatever provider the registry holds for
 * its key, so those entries must be registered before invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.events.DiagnosticEventObserver
import com.unity3d.ads.core.domain.events.EventObservers
import com.unity3d.ads.core.domain.events.OperativeEventObserver
import com.unity3d.ads.core.domain.events.TransactionEventObserver

import kotlin.jvm.functions.Function0

internal class EventObserversProvider(
    private val registry: ServicesRegistry,
) : Function0<EventObservers> {
    public override fun invoke(): EventObservers = EventObservers(
        operativeEventObserver = registry.resolveService<OperativeEventObserver>(ServiceKey("", OperativeEventObserver::class)),
        diagnosticEventObserver = registry.resolveService<DiagnosticEventObserver>(ServiceKey("", DiagnosticEventObserver::class)),
        transactionEventObserver = registry.resolveService<TransactionEventObserver>(ServiceKey("", TransactionEventObserver::class)),
    )
}
