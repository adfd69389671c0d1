/*
 * Builds a CommonGetAdPlayer behind the GetAdPlayer interface from seven registry services:
 * DeviceInfoRepository, SessionRepository, ExecuteAdViewerRequest, SendDiagnosticEvent, the
 * "default_dispatcher" i0_2, the AdPlayerScope service and OpenMeasurementRepository.
 * HandleGatewayAdResponseProvider resolves GetAdPlayer from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.adplayer.AdPlayerScope
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.OpenMeasurementRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.CommonGetAdPlayer
import com.unity3d.ads.core.domain.ExecuteAdViewerRequest
import com.unity3d.ads.core.domain.GetAdPlayer
import com.unity3d.ads.core.domain.SendDiagnosticEvent

import kotlin.jvm.functions.Function0

import w7.i0_2
import w7.m0_2

internal class GetAdPlayerProvider(private val registry: ServicesRegistry) : Function0<GetAdPlayer> {
    /**
     * The value under the AdPlayerScope key is cast to m0_2, not AdPlayerScope. This works only
     * while the registered object is an m0_2; otherwise it throws a ClassCastException.
     */
    override fun invoke(): GetAdPlayer {
        return CommonGetAdPlayer(registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository, registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository, registry.resolveService(ServiceKey("", ExecuteAdViewerRequest::class)) as ExecuteAdViewerRequest, registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent, registry.resolveService(ServiceKey("default_dispatcher", i0_2::class)) as i0_2, registry.resolveService(ServiceKey("", AdPlayerScope::class)) as m0_2, registry.resolveService(ServiceKey("", OpenMeasurementRepository::class)) as OpenMeasurementRepository)
    }
}
