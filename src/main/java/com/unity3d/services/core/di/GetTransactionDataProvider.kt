/*
 * Supplies GetTransactionData by building the GetAndroidTransactionData implementation with a
 * GetByteStringId taken from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetByteStringId
import com.unity3d.ads.core.domain.events.GetAndroidTransactionData
import com.unity3d.ads.core.domain.events.GetTransactionData

import kotlin.jvm.functions.Function0

internal class GetTransactionDataProvider(
    private val registry: ServicesRegistry,
) : Function0<GetTransactionData> {
    /**
     * Callers receive the GetTransactionData interface type, so only this line names the concrete
     * class it builds.
     */
    public override fun invoke(): GetTransactionData = GetAndroidTransactionData(
        getByteStringId = registry.resolveService<GetByteStringId>(ServiceKey("", GetByteStringId::class)),
    )
}
