/*
 * Builds CommonGetHeaderBiddingToken around the BuildHeaderBiddingToken from the registry.
 * BuildHeaderBiddingTokenFactory's own construction needs nine further services, so those must be
 * resolvable too.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.BuildHeaderBiddingToken
import com.unity3d.ads.core.domain.CommonGetHeaderBiddingToken
import com.unity3d.ads.core.domain.GetHeaderBiddingToken

import kotlin.jvm.functions.Function0

internal class GetHeaderBiddingTokenFactory(
    private val registry: ServicesRegistry
) : Function0<GetHeaderBiddingToken> {

    override fun invoke(): GetHeaderBiddingToken = CommonGetHeaderBiddingToken(
        buildHeaderBiddingToken = registry.resolveService(ServiceKey("", BuildHeaderBiddingToken::class)) as BuildHeaderBiddingToken
    )
}
