/*
 * Builds an AndroidGetWebViewContainerUseCase from the registry's Context, AndroidWebViewClient
 * and SendWebViewClientErrorDiagnostics, plus two i0_2 values.
 */
package com.unity3d.services.core.di

import android.content.Context

import com.unity3d.ads.adplayer.AndroidWebViewClient
import com.unity3d.ads.core.domain.AndroidGetWebViewContainerUseCase
import com.unity3d.ads.core.domain.SendWebViewClientErrorDiagnostics

import kotlin.jvm.functions.Function0

import w7.i0_2

internal class AndroidGetWebViewContainerUseCaseProvider(private val registry: ServicesRegistry) : Function0<AndroidGetWebViewContainerUseCase> {
    /**
     * Both i0_2 arguments share a type and differ only by qualifier: "main_dispatcher" goes fourth
     * and "default_dispatcher" fifth. Swapping the keys would still compile but would hand the
     * constructor the wrong one in each slot.
     */
    override fun invoke(): AndroidGetWebViewContainerUseCase {
        return AndroidGetWebViewContainerUseCase(registry.resolveService(ServiceKey("", Context::class)) as Context, registry.resolveService(ServiceKey("", AndroidWebViewClient::class)) as AndroidWebViewClient, registry.resolveService(ServiceKey("", SendWebViewClientErrorDiagnostics::class)) as SendWebViewClientErrorDiagnostics, registry.resolveService(ServiceKey("main_dispatcher", i0_2::class)) as i0_2, registry.resolveService(ServiceKey("default_dispatcher", i0_2::class)) as i0_2)
    }
}
