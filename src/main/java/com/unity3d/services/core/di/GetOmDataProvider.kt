/*
 * Supplies GetOmData as CommonGetOmData, backed by the OpenMeasurementRepository resolved from the
 * registry when invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.ads.core.domain.om.CommonGetOmData
import com.unity3d.ads.core.domain.om.GetOmData

import kotlin.jvm.functions.Function0

internal class GetOmDataProvider(
    private val registry: ServicesRegistry,
) : Function0<GetOmData> {
    /**
     * Uses the same OpenMeasurementRepository key as the open-measurement session and impression
     * providers.
     */
    public override fun invoke(): GetOmData = CommonGetOmData(
        openMeasurementRepository = registry.resolveService<OpenMeasurementRepository>(ServiceKey("", OpenMeasurementRepository::class)),
    )
}
