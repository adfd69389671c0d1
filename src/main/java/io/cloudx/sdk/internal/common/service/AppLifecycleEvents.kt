/*
 * Exposes process-wide lifecycle events as a cold Flow. Each collector registers its own observer
 * on the process lifecycle, and the observer is removed when collection ends. Registration runs on
 * Dispatchers.Main.immediate because lifecycle observers must be added on the main thread.
 */
package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    // trySend never suspends; the buffered channel holds events while the collector is slower, and
    // an event is dropped if that buffer is full.
    val observer = LifecycleEventObserver { _, event -> trySend(event) }
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    // A newly added observer is first sent the events that bring it up to the process's current
    // state.
    lifecycle.addObserver(observer)
    awaitClose { lifecycle.removeObserver(observer) }
}.buffer(Channel.BUFFERED)
    .flowOn(Dispatchers.Main.immediate)
