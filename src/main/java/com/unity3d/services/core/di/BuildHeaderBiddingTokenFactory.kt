/*
 * Gathers the nine inputs of AndroidBuildHeaderBiddingToken from the registry and passes them into
 * its constructor by name. The inputs are the id, client info, shared-data timestamp, limited
 * session token and initialization data providers, plus the device, session, campaign and TCF
 * repositories.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.data.repository.TcfRepository
import com.unity3d.ads.core.domain.AndroidBuildHeaderBiddingToken
import com.unity3d.ads.core.domain.BuildHeaderBiddingToken
import com.unity3d.ads.core.domain.GetByteStringId
import com.unity3d.ads.core.domain.GetClientInfo
import com.unity3d.ads.core.domain.GetInitializationData
import com.unity3d.ads.core.domain.GetLimitedSessionToken
import com.unity3d.ads.core.domain.GetSharedDataTimestamps

import kotlin.jvm.functions.Function0

/**
 * Holds only the registry and caches no dependency between calls, so every invoke repeats all nine
 * lookups.
 */
internal class BuildHeaderBiddingTokenFactory(
    private val registry: ServicesRegistry
) : Function0<BuildHeaderBiddingToken> {

    /**
     * Named arguments are evaluated in the order written, so a mistyped registration throws
     * ClassCastException at the first mismatched lookup and later lookups do not run.
     * GetInitializationData itself needs a payload builder and a shared-data service, as
     * GetInitializationDataFactory shows.
     */
    override fun invoke(): BuildHeaderBiddingToken = AndroidBuildHeaderBiddingToken(
        getByteStringId = registry.resolveService(ServiceKey("", GetByteStringId::class)) as GetByteStringId,
        getClientInfo = registry.resolveService(ServiceKey("", GetClientInfo::class)) as GetClientInfo,
        getSharedDataTimestamps = registry.resolveService(ServiceKey("", GetSharedDataTimestamps::class)) as GetSharedDataTimestamps,
        getLimitedSessionToken = registry.resolveService(ServiceKey("", GetLimitedSessionToken::class)) as GetLimitedSessionToken,
        getInitializationData = registry.resolveService(ServiceKey("", GetInitializationData::class)) as GetInitializationData,
        deviceInfoRepository = registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
        sessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
        campaignRepository = registry.resolveService(ServiceKey("", CampaignRepository::class)) as CampaignRepository,
        tcfRepository = registry.resolveService(ServiceKey("", TcfRepository::class)) as TcfRepository
    )
}
