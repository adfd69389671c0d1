/*
 * A singleton provider that returns a new HandleInvocationsFromAdViewer with no constructor
 * arguments. It is one of the services HandleGatewayAdResponseProvider resolves.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.HandleInvocationsFromAdViewer

import kotlin.jvm.functions.Function0

internal object HandleInvocationsFromAdViewerProvider : Function0<HandleInvocationsFromAdViewer> {
    override fun invoke(): HandleInvocationsFromAdViewer {
        return HandleInvocationsFromAdViewer()
    }
}
