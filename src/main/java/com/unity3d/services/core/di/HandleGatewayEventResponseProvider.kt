/*
 * Supplies HandleGatewayEventResponse as a HandleGatewayAndroidEventResponse. It takes no
 * constructor arguments, which is why it is a registry-free object.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.events.HandleGatewayAndroidEventResponse
import com.unity3d.ads.core.domain.events.HandleGatewayEventResponse

import kotlin.jvm.functions.Function0

internal object HandleGatewayEventResponseProvider : Function0<HandleGatewayEventResponse> {
    public override fun invoke(): HandleGatewayEventResponse = HandleGatewayAndroidEventResponse(
        )
}
