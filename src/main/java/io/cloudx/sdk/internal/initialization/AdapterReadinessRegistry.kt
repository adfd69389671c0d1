package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import java.util.concurrent.ConcurrentHashMap

/**
 * Init state of each adapter network, written from the adapter init coroutines and read when
 * bid requests collect adapter signals. A network that was never started is neither in progress
 * nor ready.
 */
internal class AdapterReadinessRegistry {

    private enum class State { STARTED, READY, FAILED }

    private val states = ConcurrentHashMap<AdNetwork, State>()

    fun markStarted(network: AdNetwork) {
        states[network] = State.STARTED
    }

    fun markReady(network: AdNetwork) {
        states[network] = State.READY
    }

    fun markFailed(network: AdNetwork) {
        states[network] = State.FAILED
    }

    /** Networks started but not yet ready or failed. */
    fun inProgress(): Collection<AdNetwork> = states.filterValues { it == State.STARTED }.keys

    fun isReady(network: AdNetwork): Boolean = states[network] == State.READY
}
