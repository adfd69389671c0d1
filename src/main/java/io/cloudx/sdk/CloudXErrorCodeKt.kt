/*
 * Classifies error codes: only NETWORK_CLIENT_ERROR is non-retryable, and a renamed plain function
 * gives Java callers the same check.
 */
@file:JvmName("CloudXErrorCodeKt")

package io.cloudx.sdk

internal fun CloudXErrorCode.isNonRetryableClientError(): Boolean {
    return when (this) {
        CloudXErrorCode.NETWORK_CLIENT_ERROR -> true
        else -> false
    }
}

@JvmName("codeIsNonRetryableClientError")
internal fun isNonRetryableClientError(code: CloudXErrorCode): Boolean = code.isNonRetryableClientError()
