/*
 * Creates a new AdPlayerScope from the i0_2 registered under "default_dispatcher".
 * GetAdPlayerProvider and HandleGatewayAdResponseProvider both resolve AdPlayerScope from the
 * registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.adplayer.AdPlayerScope

import kotlin.jvm.functions.Function0

import w7.i0_2

internal class AdPlayerScopeProvider(private val registry: ServicesRegistry) : Function0<AdPlayerScope> {
    override fun invoke(): AdPlayerScope {
        return AdPlayerScope(registry.resolveService(ServiceKey("default_dispatcher", i0_2::class)) as i0_2)
    }
}
