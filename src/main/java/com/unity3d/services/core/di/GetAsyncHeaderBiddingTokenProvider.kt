/*
 * Provides GetAsyncHeaderBiddingToken as a CommonInitAwaitingGetHeaderBiddingToken. That object
 * receives a GetHeaderBiddingToken, SendDiagnosticEvent, GetInitializationState,
 * AwaitInitialization and SessionRepository from the registry. AwaitInitialization is the
 * interface AwaitInitializationProvider builds, and both providers resolve their SessionRepository
 * from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.AwaitInitialization
import com.unity3d.ads.core.domain.CommonInitAwaitingGetHeaderBiddingToken
import com.unity3d.ads.core.domain.GetAsyncHeaderBiddingToken
import com.unity3d.ads.core.domain.GetHeaderBiddingToken
import com.unity3d.ads.core.domain.GetInitializationState
import com.unity3d.ads.core.domain.SendDiagnosticEvent

import kotlin.jvm.functions.Function0

internal class GetAsyncHeaderBiddingTokenProvider(private val registry: ServicesRegistry) : Function0<GetAsyncHeaderBiddingToken> {
    /**
     * The five lookups run left to right. Any lookup that fails or yields null or another type
     * throws before the object is constructed.
     */
    override fun invoke(): GetAsyncHeaderBiddingToken {
        return CommonInitAwaitingGetHeaderBiddingToken(registry.resolveService(ServiceKey("", GetHeaderBiddingToken::class)) as GetHeaderBiddingToken, registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent, registry.resolveService(ServiceKey("", GetInitializationState::class)) as GetInitializationState, registry.resolveService(ServiceKey("", AwaitInitialization::class)) as AwaitInitialization, registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository)
    }
}
