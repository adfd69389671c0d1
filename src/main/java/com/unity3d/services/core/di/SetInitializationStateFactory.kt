/*
 * Builds CommonSetInitializationState on the SessionRepository resolved at invoke time. It uses
 * the same key as GetInitializationStateFactory, so the setter and the getter work against
 * whatever that key resolves to.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.CommonSetInitializationState
import com.unity3d.ads.core.domain.SetInitializationState

import kotlin.jvm.functions.Function0

internal class SetInitializationStateFactory(
    private val registry: ServicesRegistry
) : Function0<SetInitializationState> {

    override fun invoke(): SetInitializationState = CommonSetInitializationState(
        sessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository
    )
}
