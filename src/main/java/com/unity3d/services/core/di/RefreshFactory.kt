/*
 * Supplies a Refresh by building AndroidRefresh from four services that the registry resolves each
 * time invoke runs. Nothing is looked up when the factory is constructed, so the four only need to
 * be registered before the first call.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.AndroidRefresh
import com.unity3d.ads.core.domain.GetAdDataRefreshRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.Refresh
import com.unity3d.ads.gatewayclient.GatewayClient

import kotlin.jvm.functions.Function0

import w7.i0_2

internal class RefreshFactory(
    private val registry: ServicesRegistry
) : Function0<Refresh> {

    /**
     * The dispatcher and the request policy are looked up under "default_dispatcher" and "ad_req",
     * so those names must match their registrations. A wrong type fails its cast with
     * ClassCastException.
     */
    override fun invoke(): Refresh = AndroidRefresh(
        defaultDispatcher = registry.resolveService(ServiceKey("default_dispatcher", i0_2::class)) as i0_2,
        getAdDataRefreshRequest = registry.resolveService(ServiceKey("", GetAdDataRefreshRequest::class)) as GetAdDataRefreshRequest,
        getRequestPolicy = registry.resolveService(ServiceKey("ad_req", GetRequestPolicy::class)) as GetRequestPolicy,
        gatewayClient = registry.resolveService(ServiceKey("", GatewayClient::class)) as GatewayClient
    )
}
