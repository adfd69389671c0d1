/*
 * Interface for a mediation platform's source of impression-level revenue records, published as a
 * shared flow; subscribe and unsubscribe each report success or failure as a CXResult.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.SharedFlow

internal interface IlrdProvider {

    enum class Platform {
        AppLovin,
        LevelPlay,
    }

    val events: SharedFlow<IlrdProviderEvent>

    val platform: Platform

    fun subscribe(): CXResult<Unit>

    fun unsubscribe(): CXResult<Unit>
}
