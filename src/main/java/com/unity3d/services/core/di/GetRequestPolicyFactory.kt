/*
 * Produces GetAdRequestPolicy, backed by the SessionRepository from the registry. RefreshFactory
 * looks up GetRequestPolicy under "ad_req", so Refresh gets this policy only if that key maps
 * here.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.GetAdRequestPolicy
import com.unity3d.ads.core.domain.GetRequestPolicy

import kotlin.jvm.functions.Function0

internal class GetRequestPolicyFactory(
    private val registry: ServicesRegistry
) : Function0<GetRequestPolicy> {

    override fun invoke(): GetRequestPolicy = GetAdRequestPolicy(
        sessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository
    )
}
