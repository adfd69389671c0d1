/*
 * Builds the HandleGatewayAdResponse that LoadProvider resolves, as a
 * HandleGatewayAndroidAdResponse fed eleven registry services. Several of these are types other
 * providers in this package also build, such as AndroidGetWebViewContainerUseCase, GetAdPlayer,
 * AdPlayerScope and HandleInvocationsFromAdViewer. One resolution here can therefore pull in their
 * dependencies as well.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.domain.AndroidGetWebViewContainerUseCase
import com.unity3d.ads.core.domain.GetAdPlayer
import com.unity3d.ads.core.domain.GetLatestWebViewConfiguration
import com.unity3d.ads.core.domain.GetWebViewBridgeUseCase
import com.unity3d.ads.core.domain.HandleGatewayAdResponse
import com.unity3d.ads.core.domain.HandleGatewayAndroidAdResponse
import com.unity3d.ads.core.domain.HandleInvocationsFromAdViewer
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.events.GetOperativeEventApi

import kotlin.jvm.functions.Function0

import com.unity3d.ads.adplayer.AdPlayerScope

internal class HandleGatewayAdResponseProvider(private val registry: ServicesRegistry) : Function0<HandleGatewayAdResponse> {
    /**
     * Arguments are resolved left to right in constructor order, and each cast throws on null or a
     * mismatched type. Unlike GetAdPlayerProvider, the AdPlayerScope lookup here is cast to
     * AdPlayerScope itself. The object resolved under that key must therefore be an AdPlayerScope
     * for this provider and an m0_2 for that one.
     */
    override fun invoke(): HandleGatewayAdResponse {
        return HandleGatewayAndroidAdResponse(registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository, registry.resolveService(ServiceKey("", AndroidGetWebViewContainerUseCase::class)) as AndroidGetWebViewContainerUseCase, registry.resolveService(ServiceKey("", GetWebViewBridgeUseCase::class)) as GetWebViewBridgeUseCase, registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository, registry.resolveService(ServiceKey("", HandleInvocationsFromAdViewer::class)) as HandleInvocationsFromAdViewer, registry.resolveService(ServiceKey("", CampaignRepository::class)) as CampaignRepository, registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent, registry.resolveService(ServiceKey("", GetOperativeEventApi::class)) as GetOperativeEventApi, registry.resolveService(ServiceKey("", GetLatestWebViewConfiguration::class)) as GetLatestWebViewConfiguration, registry.resolveService(ServiceKey("", AdPlayerScope::class)) as AdPlayerScope, registry.resolveService(ServiceKey("", GetAdPlayer::class)) as GetAdPlayer)
    }
}
