/*
 * Creates the AndroidSendDiagnosticEvent that the Show, CacheFile, ClearCache and GetIsFileCache
 * factories here obtain when they resolve SendDiagnosticEvent.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.ads.core.domain.AndroidSendDiagnosticEvent
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.events.GetDiagnosticEventRequest

import kotlin.jvm.functions.Function0

internal class SendDiagnosticEventFactory(
    private val registry: ServicesRegistry
) : Function0<SendDiagnosticEvent> {

    /**
     * The repository and the request builder are resolved on every call, so each invoke gives a
     * new instance wired to whatever the registry returns at that moment.
     */
    override fun invoke(): SendDiagnosticEvent = AndroidSendDiagnosticEvent(
        diagnosticEventRepository = registry.resolveService(ServiceKey("", DiagnosticEventRepository::class)) as DiagnosticEventRepository,
        getDiagnosticEventRequest = registry.resolveService(ServiceKey("", GetDiagnosticEventRequest::class)) as GetDiagnosticEventRequest
    )
}
