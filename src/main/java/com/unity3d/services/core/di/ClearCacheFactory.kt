/*
 * Builds CommonClearCache from the same CacheRepository and SendDiagnosticEvent keys that
 * CacheFileFactory uses.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CacheRepository
import com.unity3d.ads.core.domain.ClearCache
import com.unity3d.ads.core.domain.CommonClearCache
import com.unity3d.ads.core.domain.SendDiagnosticEvent

import kotlin.jvm.functions.Function0

internal class ClearCacheFactory(
    private val registry: ServicesRegistry
) : Function0<ClearCache> {

    /**
     * Each invoke constructs a new CommonClearCache, and the lookups happen here rather than in
     * the factory's constructor.
     */
    override fun invoke(): ClearCache = CommonClearCache(
        cacheRepository = registry.resolveService(ServiceKey("", CacheRepository::class)) as CacheRepository,
        sendDiagnosticEvent = registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent
    )
}
