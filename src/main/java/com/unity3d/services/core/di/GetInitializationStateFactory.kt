/*
 * Builds CommonGetInitializationState on the SessionRepository resolved at invoke time.
 * SetInitializationStateFactory resolves the same repository key, so both share what the registry
 * returns for it.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.CommonGetInitializationState
import com.unity3d.ads.core.domain.GetInitializationState

import kotlin.jvm.functions.Function0

internal class GetInitializationStateFactory(
    private val registry: ServicesRegistry
) : Function0<GetInitializationState> {

    override fun invoke(): GetInitializationState = CommonGetInitializationState(
        sessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository
    )
}
