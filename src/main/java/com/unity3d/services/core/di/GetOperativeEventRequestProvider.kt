/*
 * Assembles a GetOperativeEventRequest from four registry services: GetByteStringId,
 * DeviceInfoRepository, SessionRepository and CampaignRepository. They are resolved in the order
 * listed, each time invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetByteStringId
import com.unity3d.ads.core.domain.events.GetOperativeEventRequest

import kotlin.jvm.functions.Function0

internal class GetOperativeEventRequestProvider(
    private val registry: ServicesRegistry,
) : Function0<GetOperativeEventRequest> {
    /**
     * Each invoke returns a separate GetOperativeEventRequest built from whatever the registry
     * returns at that moment.
     */
    public override fun invoke(): GetOperativeEventRequest = GetOperativeEventRequest(
        getByteStringId = registry.resolveService<GetByteStringId>(ServiceKey("", GetByteStringId::class)),
        deviceInfoRepository = registry.resolveService<DeviceInfoRepository>(ServiceKey("", DeviceInfoRepository::class)),
        sessionRepository = registry.resolveService<SessionRepository>(ServiceKey("", SessionRepository::class)),
        campaignRepository = registry.resolveService<CampaignRepository>(ServiceKey("", CampaignRepository::class)),
    )
}
