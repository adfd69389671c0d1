/*
 * Creates a GetOperativeEventApi from an OperativeEventRepository and a GetOperativeEventRequest,
 * both fetched from the registry. The GetOperativeEventRequest comes from whatever provider the
 * registry holds for that key, so the entry must exist before invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.OperativeEventRepository
import com.unity3d.ads.core.domain.events.GetOperativeEventApi
import com.unity3d.ads.core.domain.events.GetOperativeEventRequest

import kotlin.jvm.functions.Function0

internal class GetOperativeEventApiProvider(
    private val registry: ServicesRegistry,
) : Function0<GetOperativeEventApi> {
    public override fun invoke(): GetOperativeEventApi = GetOperativeEventApi(
        operativeEventRepository = registry.resolveService<OperativeEventRepository>(ServiceKey("", OperativeEventRepository::class)),
        getOperativeEventRequest = registry.resolveService<GetOperativeEventRequest>(ServiceKey("", GetOperativeEventRequest::class)),
    )
}
