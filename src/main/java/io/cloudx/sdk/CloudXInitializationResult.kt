/*
 * Reports SDK initialization as a configuration on success or an error on failure.
 */
package io.cloudx.sdk

sealed interface CloudXInitializationResult {
    data class Success(val configuration: CloudXSdkConfiguration) : CloudXInitializationResult
    data class Failure(val error: CloudXError) : CloudXInitializationResult
}
