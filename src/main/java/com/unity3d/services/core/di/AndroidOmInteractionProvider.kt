/*
 * Produces an AndroidOmStartSession from the registry's OpenMeasurementRepository and
 * SendDiagnosticEvent.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.om.AndroidOmInteraction
import com.unity3d.ads.core.domain.om.AndroidOmStartSession

import kotlin.jvm.functions.Function0

/**
 * Declared as a Function0 of AndroidOmInteraction, so the value is exposed as that type even
 * though the object built is an AndroidOmStartSession.
 */
internal class AndroidOmInteractionProvider(
    private val registry: ServicesRegistry,
) : Function0<AndroidOmInteraction> {
    public override fun invoke(): AndroidOmInteraction = AndroidOmStartSession(
        openMeasurementRepository = registry.resolveService<OpenMeasurementRepository>(ServiceKey("", OpenMeasurementRepository::class)),
        sendDiagnosticEvent = registry.resolveService<SendDiagnosticEvent>(ServiceKey("", SendDiagnosticEvent::class)),
    )
}
