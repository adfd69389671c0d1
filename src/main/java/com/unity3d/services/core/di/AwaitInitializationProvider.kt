/*
 * Returns a new CommonAwaitInitialization built on the registry's SessionRepository and exposed as
 * AwaitInitialization. GetAsyncHeaderBiddingTokenProvider resolves that interface from the
 * registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.AwaitInitialization
import com.unity3d.ads.core.domain.CommonAwaitInitialization

import kotlin.jvm.functions.Function0

internal class AwaitInitializationProvider(private val registry: ServicesRegistry) : Function0<AwaitInitialization> {
    override fun invoke(): AwaitInitialization {
        return CommonAwaitInitialization(registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository)
    }
}
