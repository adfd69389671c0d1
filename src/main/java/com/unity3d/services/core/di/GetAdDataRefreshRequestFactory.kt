/*
 * Builds GetAndroidAdDataRefreshRequest, the GetAdDataRefreshRequest that RefreshFactory resolves.
 * Its inputs are a universal-request-for-payload builder and the session, device info and campaign
 * repositories.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAdDataRefreshRequest
import com.unity3d.ads.core.domain.GetAndroidAdDataRefreshRequest
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad

import kotlin.jvm.functions.Function0

internal class GetAdDataRefreshRequestFactory(
    private val registry: ServicesRegistry
) : Function0<GetAdDataRefreshRequest> {

    /**
     * All four lookups run on every invoke. The returned object therefore reflects the
     * registrations present at call time rather than at factory construction, and the session and
     * device repositories match those given to the initialization payload builder.
     */
    override fun invoke(): GetAdDataRefreshRequest = GetAndroidAdDataRefreshRequest(
        getUniversalRequestForPayLoad = registry.resolveService(ServiceKey("", GetUniversalRequestForPayLoad::class)) as GetUniversalRequestForPayLoad,
        sessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
        deviceInfoRepository = registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
        campaignRepository = registry.resolveService(ServiceKey("", CampaignRepository::class)) as CampaignRepository
    )
}
