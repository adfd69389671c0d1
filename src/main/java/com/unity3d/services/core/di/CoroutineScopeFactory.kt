/*
 * Unlike the other factories, this one hands construction to UnityAdsModule.loadCoroutineScope. It
 * passes the dispatchers, the j0_2 registered under "sdk" and the x1_2 registered under
 * "public_job", and returns the module's m0_2.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

import w7.j0_2
import w7.m0_2
import w7.x1_2

internal class CoroutineScopeFactory(
    private val module: UnityAdsModule,
    private val registry: ServicesRegistry
) : Function0<m0_2> {

    override fun invoke(): m0_2 = module.loadCoroutineScope(
        dispatchers = registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
        sdkJob = registry.resolveService(ServiceKey("sdk", j0_2::class)) as j0_2,
        publicJob = registry.resolveService(ServiceKey("public_job", x1_2::class)) as x1_2
    )
}
