/*
 * Assembles a new AndroidWebViewClient from three registry services, passed in constructor order:
 * GetWebViewCacheAssetLoader, GetAdAssetLoader and GetCachedAsset.
 * AndroidGetWebViewContainerUseCaseProvider in turn resolves an AndroidWebViewClient from the
 * registry, so this client feeds webview container creation.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.adplayer.AndroidWebViewClient
import com.unity3d.ads.adplayer.GetAdAssetLoader
import com.unity3d.ads.adplayer.GetWebViewCacheAssetLoader
import com.unity3d.ads.core.domain.GetCachedAsset

import kotlin.jvm.functions.Function0

internal class AndroidWebViewClientProvider(private val registry: ServicesRegistry) : Function0<AndroidWebViewClient> {
    override fun invoke(): AndroidWebViewClient {
        return AndroidWebViewClient(registry.resolveService(ServiceKey("", GetWebViewCacheAssetLoader::class)) as GetWebViewCacheAssetLoader, registry.resolveService(ServiceKey("", GetAdAssetLoader::class)) as GetAdAssetLoader, registry.resolveService(ServiceKey("", GetCachedAsset::class)) as GetCachedAsset)
    }
}
