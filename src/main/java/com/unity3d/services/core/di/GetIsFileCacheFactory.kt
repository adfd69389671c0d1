/*
 * Builds CommonGetIsFileCache from the cache repository and the diagnostic sender.
 * CacheFileFactory and ClearCacheFactory resolve the same pair, so all three operations use
 * whatever CacheRepository the registry returns.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CacheRepository
import com.unity3d.ads.core.domain.CommonGetIsFileCache
import com.unity3d.ads.core.domain.GetIsFileCache
import com.unity3d.ads.core.domain.SendDiagnosticEvent

import kotlin.jvm.functions.Function0

internal class GetIsFileCacheFactory(
    private val registry: ServicesRegistry
) : Function0<GetIsFileCache> {

    override fun invoke(): GetIsFileCache = CommonGetIsFileCache(
        cacheRepository = registry.resolveService(ServiceKey("", CacheRepository::class)) as CacheRepository,
        sendDiagnosticEvent = registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent
    )
}
