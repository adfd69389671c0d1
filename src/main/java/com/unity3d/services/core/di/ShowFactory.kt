/*
 * Assembles AndroidShow from the ad repository, the game-server-id reader and the diagnostic
 * sender. All three come from the registry when invoke runs, not when the factory is built.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.GameServerIdReader
import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.domain.AndroidShow
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.Show

import kotlin.jvm.functions.Function0

internal class ShowFactory(
    private val registry: ServicesRegistry
) : Function0<Show> {

    /**
     * If a registered object has the wrong type, its cast fails here with ClassCastException
     * before AndroidShow is constructed.
     */
    override fun invoke(): Show = AndroidShow(
        adRepository = registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository,
        sdkGameServerIdReader = registry.resolveService(ServiceKey("", GameServerIdReader::class)) as GameServerIdReader,
        sendDiagnosticEvent = registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent
    )
}
