@file:JvmName("CloudXErrorKt")

package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError

@JvmOverloads
fun CloudXError(
    code: CloudXErrorCode,
    message: String = code.description,
    cause: Throwable? = null
): CloudXError {
    return CXError(code, message, cause)
}

@JvmOverloads
internal fun CloudXErrorCode.toCloudXError(
    message: String? = null,
    cause: Throwable? = null
): CloudXError {
    // A null message falls back to the code's description.
    return CloudXError(this, message ?: this.description, cause)
}

/**
 * Any throwable maps to INTERNAL_ERROR and is kept as the cause. A throwable with no message
 * yields "Internal error: null".
 */
internal fun Throwable.toCloudXError(): CloudXError {
    return CloudXError(
        CloudXErrorCode.INTERNAL_ERROR,
        "Internal error: ${this.message}",
        this
    )
}
