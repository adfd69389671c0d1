/*
 * Models the SDK lifecycle as three states, and the SDK context is available only in Initialized.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.CXSdkContext

/**
 * The SDK's initialization state, observed through CXSdk.initState.
 */
internal sealed class InitializationState {

    object Uninitialized : InitializationState()

    object Initializing : InitializationState()

    data class Initialized(val sdkContext: CXSdkContext) : InitializationState()
}
