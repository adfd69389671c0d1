/*
 * Builds CommonCacheFile from the cache repository and the diagnostic sender, both looked up on
 * each invoke. ClearCacheFactory and GetIsFileCacheFactory resolve the same two keys.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CacheRepository
import com.unity3d.ads.core.domain.CacheFile
import com.unity3d.ads.core.domain.CommonCacheFile
import com.unity3d.ads.core.domain.SendDiagnosticEvent

import kotlin.jvm.functions.Function0

internal class CacheFileFactory(
    private val registry: ServicesRegistry
) : Function0<CacheFile> {

    override fun invoke(): CacheFile = CommonCacheFile(
        cacheRepository = registry.resolveService(ServiceKey("", CacheRepository::class)) as CacheRepository,
        sendDiagnosticEvent = registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent
    )
}
