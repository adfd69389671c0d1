/*
 * Assembles AndroidGetInitializationData from the initialization request payload builder and the
 * universal request shared-data service. Both are resolved when invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.AndroidGetInitializationData
import com.unity3d.ads.core.domain.GetInitializationData
import com.unity3d.ads.core.domain.GetInitializationRequestPayload
import com.unity3d.ads.core.domain.GetUniversalRequestSharedData

import kotlin.jvm.functions.Function0

internal class GetInitializationDataFactory(
    private val registry: ServicesRegistry
) : Function0<GetInitializationData> {

    /**
     * If the payload builder comes from GetInitializationRequestPayloadFactory, then client info
     * and the session, device info and legacy consent repositories must also be registered before
     * this runs.
     */
    override fun invoke(): GetInitializationData = AndroidGetInitializationData(
        getInitializationRequestPayload = registry.resolveService(ServiceKey("", GetInitializationRequestPayload::class)) as GetInitializationRequestPayload,
        getUniversalRequestSharedData = registry.resolveService(ServiceKey("", GetUniversalRequestSharedData::class)) as GetUniversalRequestSharedData
    )
}
