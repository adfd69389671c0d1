/*
 * Builds a UniversalRequestEventSender that pairs the registry's GatewayClient with its
 * HandleGatewayEventResponse, both resolved on each invoke.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.events.HandleGatewayEventResponse
import com.unity3d.ads.core.domain.events.UniversalRequestEventSender
import com.unity3d.ads.gatewayclient.GatewayClient

import kotlin.jvm.functions.Function0

internal class UniversalRequestEventSenderProvider(
    private val registry: ServicesRegistry,
) : Function0<UniversalRequestEventSender> {
    /**
     * Uses the same GatewayClient key as the TransactionEventObserver provider, so both get
     * whatever the registry returns for that key.
     */
    public override fun invoke(): UniversalRequestEventSender = UniversalRequestEventSender(
        gatewayClient = registry.resolveService<GatewayClient>(ServiceKey("", GatewayClient::class)),
        handleGatewayEventResponse = registry.resolveService<HandleGatewayEventResponse>(ServiceKey("", HandleGatewayEventResponse::class)),
    )
}
