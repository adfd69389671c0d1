/*
 * Creates a GetDiagnosticEventBatchRequest with no dependencies, so it needs no registry and is
 * declared as a singleton object.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.events.GetDiagnosticEventBatchRequest

import kotlin.jvm.functions.Function0

internal object GetDiagnosticEventBatchRequestProvider : Function0<GetDiagnosticEventBatchRequest> {
    public override fun invoke(): GetDiagnosticEventBatchRequest = GetDiagnosticEventBatchRequest(
        )
}
