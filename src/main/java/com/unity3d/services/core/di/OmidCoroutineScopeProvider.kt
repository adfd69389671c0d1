/*
 * Produces the m0_2 value by delegating to UnityAdsModule.omidCoroutineScope. It passes the
 * ISDKDispatchers service plus the j0_2 and x1_2 services registered under the names sdk and
 * public_job.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

import w7.j0_2
import w7.m0_2
import w7.x1_2

internal class OmidCoroutineScopeProvider(
    private val moduleInstance: UnityAdsModule,
    private val registry: ServicesRegistry,
) : Function0<m0_2> {
    /**
     * The module method does the construction, and this class only gathers its arguments from the
     * registry.
     */
    public override fun invoke(): m0_2 = moduleInstance.omidCoroutineScope(
        dispatchers = registry.resolveService<ISDKDispatchers>(ServiceKey("", ISDKDispatchers::class)),
        sdkJob = registry.resolveService<j0_2>(ServiceKey("sdk", j0_2::class)),
        publicApiJob = registry.resolveService<x1_2>(ServiceKey("public_job", x1_2::class)),
    )
}
