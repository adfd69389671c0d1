/*
 * Supplies GetTransactionRequest as a GetCommonTransactionRequest, wiring in the
 * DeviceInfoRepository resolved from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.domain.events.GetCommonTransactionRequest
import com.unity3d.ads.core.domain.events.GetTransactionRequest

import kotlin.jvm.functions.Function0

internal class GetTransactionRequestProvider(
    private val registry: ServicesRegistry,
) : Function0<GetTransactionRequest> {
    /**
     * The declared return type is the GetTransactionRequest interface, so consumers resolving that
     * type never see the concrete class.
     */
    public override fun invoke(): GetTransactionRequest = GetCommonTransactionRequest(
        deviceInfoRepository = registry.resolveService<DeviceInfoRepository>(ServiceKey("", DeviceInfoRepository::class)),
    )
}
