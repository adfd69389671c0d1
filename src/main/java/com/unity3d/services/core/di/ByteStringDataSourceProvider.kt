/*
 * Produces a ByteStringDataSource by resolving the f_2 registered under "privacy.pb" and passing
 * it to the module's one-argument privacyDataStore overload.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.ByteStringDataSource

import kotlin.jvm.functions.Function0

import s0.f_2

internal class ByteStringDataSourceProvider(private val module: UnityAdsModule, private val registry: ServicesRegistry) : Function0<ByteStringDataSource> {
    override fun invoke(): ByteStringDataSource {
        return module.privacyDataStore(registry.resolveService(ServiceKey("privacy.pb", f_2::class)) as f_2)
    }
}
