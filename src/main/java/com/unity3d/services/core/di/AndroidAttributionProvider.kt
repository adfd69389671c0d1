/*
 * Builds a new AndroidAttribution from three registry services: the Context, the ISDKDispatchers
 * and the SessionRepository.
 */
package com.unity3d.services.core.di

import android.content.Context

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.attribution.AndroidAttribution
import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

internal class AndroidAttributionProvider(private val registry: ServicesRegistry) : Function0<AndroidAttribution> {
    /**
     * Arguments are resolved left to right, so a failed Context lookup stops before the other two.
     * Each cast throws on null or a mismatched type.
     */
    override fun invoke(): AndroidAttribution {
        return AndroidAttribution(registry.resolveService(ServiceKey("", Context::class)) as Context, registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers, registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository)
    }
}
