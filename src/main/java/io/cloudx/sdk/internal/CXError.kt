/*
 * Holds the error code, message and optional cause of a CloudXError.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

internal data class CXError(
    override val code: CloudXErrorCode,
    override val message: String,
    override val cause: Throwable?
) : CloudXError {
    /**
     * For example, a code named NAME with number 100 and message "timeout" gives "NAME (100):
     * timeout".
     */
    override val formattedMessage: String
        get() = "${code.name} (${code.code}): $message"
}
