/*
 * Constructs AndroidGetInitializationRequestPayload from client info and three repositories
 * fetched from the registry on each invoke. SessionRepository and DeviceInfoRepository use the
 * same keys as the header bidding and ad data refresh factories, so all of them receive whatever
 * the registry returns for those keys.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.LegacyUserConsentRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.AndroidGetInitializationRequestPayload
import com.unity3d.ads.core.domain.GetClientInfo
import com.unity3d.ads.core.domain.GetInitializationRequestPayload

import kotlin.jvm.functions.Function0

internal class GetInitializationRequestPayloadFactory(
    private val registry: ServicesRegistry
) : Function0<GetInitializationRequestPayload> {

    /**
     * Among the factories here, only this one resolves LegacyUserConsentRepository. Each cast
     * throws ClassCastException if the registry returns another type.
     */
    override fun invoke(): GetInitializationRequestPayload = AndroidGetInitializationRequestPayload(
        getClientInfo = registry.resolveService(ServiceKey("", GetClientInfo::class)) as GetClientInfo,
        sessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
        deviceInfoRepository = registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
        legacyUserConsentRepository = registry.resolveService(ServiceKey("", LegacyUserConsentRepository::class)) as LegacyUserConsentRepository
    )
}
