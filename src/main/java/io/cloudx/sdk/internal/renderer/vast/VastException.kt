package io.cloudx.sdk.internal.renderer.vast

/**
 * Unchecked exception carrying a VAST error code; wrapperErrorUrls stays empty when no wrapper
 * supplied an Error URL.
 */
internal class VastException(
    val vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    /** `<Error>` URLs collected from the wrapper chain. */
    val wrapperErrorUrls: List<String> = emptyList()
) : RuntimeException(message, cause)
