/*
 * Creates a new InitializeStateReset on each call from the registry's ISDKDispatchers. The cast
 * throws if the resolved value is null or of another type.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateReset

import kotlin.jvm.functions.Function0

internal class InitializeStateResetProvider(private val registry: ServicesRegistry) : Function0<InitializeStateReset> {
    override fun invoke(): InitializeStateReset {
        return InitializeStateReset(registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers)
    }
}
