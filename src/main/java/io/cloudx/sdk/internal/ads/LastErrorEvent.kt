package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import kotlinx.coroutines.flow.StateFlow

/**
 * Every adapter wrapper inherits this through CXAdapterWrapper, so each one must supply a non-null
 * last-error flow.
 */
interface LastErrorEvent {

    /**
     * A marker of last error occurred in the flow.
     * Is considered being used by the parent flow to forward the error up the flow hierarchy, to provide some information to the client regarding the reason the flow failed.
     * This event is different from a first-class domain function return Result<T>.
     * This event represents the reason to notify client listeners with error.
     * While a return Result<T> represents an outcome of an execution of some use-case.
     */
    val lastErrorEvent: StateFlow<CloudXError?>
}
