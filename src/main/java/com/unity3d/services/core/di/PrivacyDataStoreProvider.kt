/*
 * Builds the f_2 by passing the module's privacyDataStore factory a Context and the i0_2
 * registered under "io_dispatcher", both resolved from the registry.
 */
package com.unity3d.services.core.di

import android.content.Context

import kotlin.jvm.functions.Function0

import s0.f_2

import w7.i0_2

internal class PrivacyDataStoreProvider(private val module: UnityAdsModule, private val registry: ServicesRegistry) : Function0<f_2> {
    override fun invoke(): f_2 {
        return module.privacyDataStore(registry.resolveService(ServiceKey("", Context::class)) as Context, registry.resolveService(ServiceKey("io_dispatcher", i0_2::class)) as i0_2)
    }
}
