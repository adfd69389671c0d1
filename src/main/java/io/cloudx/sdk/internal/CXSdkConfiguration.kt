package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXSdkConfiguration

/**
 * The configuration handed to the init listener; it carries nothing yet.
 */
internal object CXSdkConfiguration : CloudXSdkConfiguration
