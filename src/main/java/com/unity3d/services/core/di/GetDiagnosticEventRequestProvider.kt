/*
 * Builds a GetDiagnosticEventRequest whose only input is a GetSharedDataTimestamps service
 * resolved from the registry at invoke time.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetSharedDataTimestamps
import com.unity3d.ads.core.domain.events.GetDiagnosticEventRequest

import kotlin.jvm.functions.Function0

/**
 * Keeps the registry rather than the dependency, deferring the lookup until invoke.
 */
internal class GetDiagnosticEventRequestProvider(
    private val registry: ServicesRegistry,
) : Function0<GetDiagnosticEventRequest> {
    public override fun invoke(): GetDiagnosticEventRequest = GetDiagnosticEventRequest(
        getSharedDataTimestamps = registry.resolveService<GetSharedDataTimestamps>(ServiceKey("", GetSharedDataTimestamps::class)),
    )
}
