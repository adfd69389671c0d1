/*
 * Builds a TriggerInitializeListener from the registry. It is given the i0_2 service registered
 * under the name main_dispatcher.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.TriggerInitializeListener

import kotlin.jvm.functions.Function0

import w7.i0_2

internal class TriggerInitializeListenerProvider(
    private val registry: ServicesRegistry,
) : Function0<TriggerInitializeListener> {
    /**
     * The lookup runs on every invoke call, not when the initializer is constructed.
     */
    public override fun invoke(): TriggerInitializeListener = TriggerInitializeListener(
        mainDispatcher = registry.resolveService<i0_2>(ServiceKey("main_dispatcher", i0_2::class)),
    )
}
