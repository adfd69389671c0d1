/*
 * Supplies OmImpressionOccurred as AndroidOmImpressionOccurred, built from the registry's
 * OpenMeasurementRepository and SendDiagnosticEvent.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.om.AndroidOmImpressionOccurred
import com.unity3d.ads.core.domain.om.OmImpressionOccurred

import kotlin.jvm.functions.Function0

internal class OmImpressionOccurredProvider(
    private val registry: ServicesRegistry,
) : Function0<OmImpressionOccurred> {
    /**
     * Consumers receive only the OmImpressionOccurred interface. The concrete Android class is
     * chosen here and built each time invoke is called.
     */
    public override fun invoke(): OmImpressionOccurred = AndroidOmImpressionOccurred(
        openMeasurementRepository = registry.resolveService<OpenMeasurementRepository>(ServiceKey("", OpenMeasurementRepository::class)),
        sendDiagnosticEvent = registry.resolveService<SendDiagnosticEvent>(ServiceKey("", SendDiagnosticEvent::class)),
    )
}
