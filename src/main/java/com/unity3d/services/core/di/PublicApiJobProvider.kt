/*
 * Obtains the x1_2 value from UnityAdsModule.publicApiJob, passing it the registry's
 * DiagnosticEventRepository.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DiagnosticEventRepository

import kotlin.jvm.functions.Function0

import w7.x1_2

internal class PublicApiJobProvider(
    private val moduleInstance: UnityAdsModule,
    private val registry: ServicesRegistry,
) : Function0<x1_2> {
    /**
     * The module method builds the value, and this class supplies its one dependency at invoke
     * time.
     */
    public override fun invoke(): x1_2 = moduleInstance.publicApiJob(
        diagnosticEventRepository = registry.resolveService<DiagnosticEventRepository>(ServiceKey("", DiagnosticEventRepository::class)),
    )
}
