/*
 * Builds an AndroidHandleOpenUrl when invoked. It passes in the Context that the registry resolves
 * at call time, so the Context must be registered before the first call.
 */
package com.unity3d.services.core.di

import android.content.Context

import com.unity3d.ads.core.domain.AndroidHandleOpenUrl
import com.unity3d.ads.core.domain.HandleOpenUrl

import kotlin.jvm.functions.Function0

internal class HandleOpenUrlFactory(
    private val registry: ServicesRegistry
) : Function0<HandleOpenUrl> {

    override fun invoke(): HandleOpenUrl = AndroidHandleOpenUrl(
        context = registry.resolveService(ServiceKey(name = "", clazz = Context::class)) as Context
    )
}
