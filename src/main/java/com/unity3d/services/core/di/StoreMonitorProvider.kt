/*
 * Builds a fresh StoreMonitor around whatever StoreExceptionHandler the registry resolves. A null
 * or mismatched result makes the cast throw.
 */
package com.unity3d.services.core.di

import com.unity3d.services.store.StoreMonitor
import com.unity3d.services.store.core.StoreExceptionHandler

import kotlin.jvm.functions.Function0

internal class StoreMonitorProvider(private val registry: ServicesRegistry) : Function0<StoreMonitor> {
    override fun invoke(): StoreMonitor {
        return StoreMonitor(registry.resolveService(ServiceKey("", StoreExceptionHandler::class)) as StoreExceptionHandler)
    }
}
