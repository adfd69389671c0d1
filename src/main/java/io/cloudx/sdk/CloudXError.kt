package io.cloudx.sdk

/**
 * An error reported by the SDK: a code, a message and an optional cause.
 */
interface CloudXError {
    val code: CloudXErrorCode
    val message: String
    val cause: Throwable?

    /**
     * The code, its number and the message in one line, for logs.
     */
    val formattedMessage: String
}
