/*
 * Assembles a TransactionEventObserver from six registry services, three of them picked by name.
 * These are the i0_2 entry default_dispatcher, the GetRequestPolicy entry other_req, and the
 * ByteStringDataSource entry iap_transaction.pb.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.ByteStringDataSource
import com.unity3d.ads.core.data.repository.TransactionEventRepository
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import com.unity3d.ads.core.domain.events.TransactionEventObserver
import com.unity3d.ads.gatewayclient.GatewayClient

import kotlin.jvm.functions.Function0

import w7.i0_2

/**
 * Holds only the registry; each of the six dependencies is looked up on every invoke call, so all
 * of them, the named ones included, must be registered before the first call.
 */
internal class TransactionEventObserverProvider(
    private val registry: ServicesRegistry,
) : Function0<TransactionEventObserver> {
    /**
     * Named arguments are evaluated top to bottom, so the lookups run in this order before the
     * constructor is called; each name must match the name used when the entry was registered, and
     * default_dispatcher is the same key that the operative and diagnostic observer providers
     * resolve.
     */
    public override fun invoke(): TransactionEventObserver = TransactionEventObserver(
        getUniversalRequestForPayLoad = registry.resolveService<GetUniversalRequestForPayLoad>(ServiceKey("", GetUniversalRequestForPayLoad::class)),
        defaultDispatcher = registry.resolveService<i0_2>(ServiceKey("default_dispatcher", i0_2::class)),
        transactionEventRepository = registry.resolveService<TransactionEventRepository>(ServiceKey("", TransactionEventRepository::class)),
        gatewayClient = registry.resolveService<GatewayClient>(ServiceKey("", GatewayClient::class)),
        getRequestPolicy = registry.resolveService<GetRequestPolicy>(ServiceKey("other_req", GetRequestPolicy::class)),
        dataSource = registry.resolveService<ByteStringDataSource>(ServiceKey("iap_transaction.pb", ByteStringDataSource::class)),
    )
}
