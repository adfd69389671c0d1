/*
 * Wraps the AdRepository from the registry in a CommonGetAdObject. The repository is resolved on
 * each invoke, so it must be registered before the first call.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.domain.CommonGetAdObject
import com.unity3d.ads.core.domain.GetAdObject

import kotlin.jvm.functions.Function0

internal class GetAdObjectFactory(
    private val registry: ServicesRegistry
) : Function0<GetAdObject> {

    override fun invoke(): GetAdObject = CommonGetAdObject(
        adRepository = registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository
    )
}
