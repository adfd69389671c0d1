package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Wraps a [VastException] into a [CXResult.Failure] carrying the VAST ``errorCode`` and any wrapper-owned ``<Error>`` URLs.
 * The error can be read back with [CloudXError.toVastErrorCode] / [CloudXError.toVastWrapperErrorUrls].
 */
internal fun vastFailure(
    errorCode: Int,
    message: String,
    cause: Throwable? = null,
    wrapperErrorUrls: List<String> = emptyList()
): CXResult.Failure {
    // Always surfaced as ADAPTER_INTERNAL_ERROR. The VAST code and the wrapper error URLs travel
    // only inside the VastException cause, where toVastErrorCode and toVastWrapperErrorUrls read
    // them back.
    return CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        .toCloudXError(message, VastException(errorCode, message, cause, wrapperErrorUrls))
        .toFailure()
}

/** Extracts the VAST ``<Error>`` code from a [CloudXError] emitted by the VAST renderer, or null. */
internal fun CloudXError.toVastErrorCode(): Int? = (cause as? VastException)?.vastErrorCode

/** Extracts wrapper-owned `<Error>` URLs carried by a VAST renderer [CloudXError], if present. */
internal fun CloudXError.toVastWrapperErrorUrls(): List<String> = (cause as? VastException)?.wrapperErrorUrls ?: emptyList()
