package io.cloudx.sdk

/**
 * Handed to [CloudXInitializationListener.onInitialized] once the SDK is ready.
 */
interface CloudXSdkConfiguration
