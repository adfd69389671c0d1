/*
 * A singleton with no dependencies that returns a new GatewayStoreExceptionHandler, typed as
 * StoreExceptionHandler, each time it is invoked.
 */
package com.unity3d.services.core.di

import com.unity3d.services.store.core.GatewayStoreExceptionHandler
import com.unity3d.services.store.core.StoreExceptionHandler

import kotlin.jvm.functions.Function0

internal object StoreExceptionHandlerProvider : Function0<StoreExceptionHandler> {
    override fun invoke(): StoreExceptionHandler {
        return GatewayStoreExceptionHandler()
    }
}
