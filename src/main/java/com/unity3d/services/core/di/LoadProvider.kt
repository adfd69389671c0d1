/*
 * Wires the Load use case by returning an AndroidLoad typed as Load, so callers see only the
 * interface. Its eight constructor arguments are resolved from the registry in order: the
 * "default_dispatcher" i0_2, GetAdRequest, GetAdPlayerConfigRequest, GetRequestPolicy,
 * HandleGatewayAdResponse, SessionRepository, GatewayClient and AdRepository.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.AndroidLoad
import com.unity3d.ads.core.domain.GetAdPlayerConfigRequest
import com.unity3d.ads.core.domain.GetAdRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.HandleGatewayAdResponse
import com.unity3d.ads.core.domain.Load
import com.unity3d.ads.gatewayclient.GatewayClient

import kotlin.jvm.functions.Function0

import w7.i0_2

internal class LoadProvider(private val registry: ServicesRegistry) : Function0<Load> {
    /**
     * GetRequestPolicy is looked up only under the "ad_req" qualifier, so a policy registered
     * under any other qualifier is not used here. HandleGatewayAdResponse is the type
     * HandleGatewayAdResponseProvider builds.
     */
    override fun invoke(): Load {
        return AndroidLoad(registry.resolveService(ServiceKey("default_dispatcher", i0_2::class)) as i0_2, registry.resolveService(ServiceKey("", GetAdRequest::class)) as GetAdRequest, registry.resolveService(ServiceKey("", GetAdPlayerConfigRequest::class)) as GetAdPlayerConfigRequest, registry.resolveService(ServiceKey("ad_req", GetRequestPolicy::class)) as GetRequestPolicy, registry.resolveService(ServiceKey("", HandleGatewayAdResponse::class)) as HandleGatewayAdResponse, registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository, registry.resolveService(ServiceKey("", GatewayClient::class)) as GatewayClient, registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository)
    }
}
