/*
 * Builds CloudXError values backed by CXError. The public factory defaults the message to the
 * code's description, and internal helpers convert a code with an optional message or wrap any
 * Throwable as INTERNAL_ERROR.
 */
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
    description: String? = null,
    cause: Throwable? = null
): CloudXError {
    // A null description falls back to the code's description.
    return CloudXError(this, description ?: this.description, cause)
}

@JvmName("codeToCloudXError")
internal fun toCloudXError(
    errorCode: CloudXErrorCode,
    errorMessage: String? = null,
    cause: Throwable? = null
): CloudXError = errorCode.toCloudXError(errorMessage, cause)

@JvmName("throwableToCloudXError")
internal fun toCloudXError(t: Throwable): CloudXError = t.toCloudXError()

/**
 * The text embeds the throwable's message, so a throwable without one yields "Internal error:
 * null".
 */
internal fun Throwable.toCloudXError(): CloudXError {
    return CloudXError(
        CloudXErrorCode.INTERNAL_ERROR,
        "Internal error: ${this.message}",
        this
    )
}
