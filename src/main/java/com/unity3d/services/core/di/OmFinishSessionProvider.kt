/*
 * Supplies OmFinishSession as AndroidOmFinishSession, giving it the OpenMeasurementRepository and
 * SendDiagnosticEvent from the registry. The neighbouring impression and start-session providers
 * take exactly the same pair, so a change to either registration reaches all three.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.om.AndroidOmFinishSession
import com.unity3d.ads.core.domain.om.OmFinishSession

import kotlin.jvm.functions.Function0

internal class OmFinishSessionProvider(
    private val registry: ServicesRegistry,
) : Function0<OmFinishSession> {
    public override fun invoke(): OmFinishSession = AndroidOmFinishSession(
        openMeasurementRepository = registry.resolveService<OpenMeasurementRepository>(ServiceKey("", OpenMeasurementRepository::class)),
        sendDiagnosticEvent = registry.resolveService<SendDiagnosticEvent>(ServiceKey("", SendDiagnosticEvent::class)),
    )
}
