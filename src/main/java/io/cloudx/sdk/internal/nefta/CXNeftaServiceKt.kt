@file:JvmName("CXNeftaServiceKt")

package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlin.time.Duration.Companion.minutes

/**
 * 30 minutes is 1,800,000 ms.
 */
internal val SESSION_TIMEOUT_MS = 30.minutes.inWholeMilliseconds

/**
 * Provides a flow of application lifecycle events ([Lifecycle.Event.ON_START],
 * [Lifecycle.Event.ON_STOP], etc.) bound to [ProcessLifecycleOwner].
 * Events are observed on the main dispatcher and buffered.
 */
internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle

    // trySend never suspends the callback; an event is dropped if the buffer is full.
    val observer = LifecycleEventObserver { _, event ->
        trySend(event)
    }
    lifecycle.addObserver(observer)

    // Keeps the flow open until the collector is cancelled, then detaches the observer.
    awaitClose {
        lifecycle.removeObserver(observer)
    }

}.buffer().flowOn(Dispatchers.Main.immediate)
