/*
 * Assembles a DiagnosticEventObserver by resolving its six collaborators from the shared
 * ServicesRegistry when invoke runs. Kotlin evaluates the named arguments in the order written, so
 * the lookups happen top to bottom before the constructor is called. The i0_2 dependency is
 * fetched under the name default_dispatcher, which must match the name it was registered with.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.UniversalRequestDataSource
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import com.unity3d.ads.core.domain.events.DiagnosticEventObserver
import com.unity3d.ads.core.domain.events.GetDiagnosticEventBatchRequest
import com.unity3d.ads.core.domain.work.BackgroundWorker

import kotlin.jvm.functions.Function0

import w7.i0_2

/**
 * Holds only the registry, and no dependency is resolved until invoke.
 */
internal class DiagnosticEventObserverProvider(
    private val registry: ServicesRegistry,
) : Function0<DiagnosticEventObserver> {
    public override fun invoke(): DiagnosticEventObserver = DiagnosticEventObserver(
        getUniversalRequestForPayLoad = registry.resolveService<GetUniversalRequestForPayLoad>(ServiceKey("", GetUniversalRequestForPayLoad::class)),
        getDiagnosticEventBatchRequest = registry.resolveService<GetDiagnosticEventBatchRequest>(ServiceKey("", GetDiagnosticEventBatchRequest::class)),
        defaultDispatcher = registry.resolveService<i0_2>(ServiceKey("default_dispatcher", i0_2::class)),
        diagnosticEventRepository = registry.resolveService<DiagnosticEventRepository>(ServiceKey("", DiagnosticEventRepository::class)),
        universalRequestDataSource = registry.resolveService<UniversalRequestDataSource>(ServiceKey("", UniversalRequestDataSource::class)),
        backgroundWorker = registry.resolveService<BackgroundWorker>(ServiceKey("", BackgroundWorker::class)),
    )
}
