/*
 * Builds an OperativeEventObserver from five registry services: GetUniversalRequestForPayLoad, the
 * i0_2 entry named default_dispatcher, the operative event repository, the universal request data
 * source and the background worker. The diagnostic and transaction observer providers resolve the
 * same named i0_2 entry. Changing how that name is registered therefore affects all three
 * observers.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.UniversalRequestDataSource
import com.unity3d.ads.core.data.repository.OperativeEventRepository
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import com.unity3d.ads.core.domain.events.OperativeEventObserver
import com.unity3d.ads.core.domain.work.BackgroundWorker

import kotlin.jvm.functions.Function0

import w7.i0_2

internal class OperativeEventObserverProvider(
    private val registry: ServicesRegistry,
) : Function0<OperativeEventObserver> {
    public override fun invoke(): OperativeEventObserver = OperativeEventObserver(
        getUniversalRequestForPayLoad = registry.resolveService<GetUniversalRequestForPayLoad>(ServiceKey("", GetUniversalRequestForPayLoad::class)),
        defaultDispatcher = registry.resolveService<i0_2>(ServiceKey("default_dispatcher", i0_2::class)),
        operativeEventRepository = registry.resolveService<OperativeEventRepository>(ServiceKey("", OperativeEventRepository::class)),
        universalRequestDataSource = registry.resolveService<UniversalRequestDataSource>(ServiceKey("", UniversalRequestDataSource::class)),
        backgroundWorker = registry.resolveService<BackgroundWorker>(ServiceKey("", BackgroundWorker::class)),
    )
}
