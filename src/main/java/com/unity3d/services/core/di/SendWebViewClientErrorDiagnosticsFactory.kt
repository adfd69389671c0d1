/*
 * Produces AndroidSendWebViewClientErrorDiagnostics. Its only dependency is SendDiagnosticEvent,
 * so that service must be resolvable, with its repository and request builder, before this runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.AndroidSendWebViewClientErrorDiagnostics
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.SendWebViewClientErrorDiagnostics

import kotlin.jvm.functions.Function0

internal class SendWebViewClientErrorDiagnosticsFactory(
    private val registry: ServicesRegistry
) : Function0<SendWebViewClientErrorDiagnostics> {

    override fun invoke(): SendWebViewClientErrorDiagnostics = AndroidSendWebViewClientErrorDiagnostics(
        sendDiagnosticEvent = registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent
    )
}
