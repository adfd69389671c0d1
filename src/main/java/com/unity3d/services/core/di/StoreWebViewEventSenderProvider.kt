/*
 * Wraps the registry's IEventSender in a new StoreWebViewEventSender on every call.
 * StoreEventListenerFactoryProvider in turn resolves a StoreWebViewEventSender from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.webview.bridge.IEventSender
import com.unity3d.services.store.StoreWebViewEventSender

import kotlin.jvm.functions.Function0

internal class StoreWebViewEventSenderProvider(private val registry: ServicesRegistry) : Function0<StoreWebViewEventSender> {
    override fun invoke(): StoreWebViewEventSender {
        return StoreWebViewEventSender(registry.resolveService(ServiceKey("", IEventSender::class)) as IEventSender)
    }
}
