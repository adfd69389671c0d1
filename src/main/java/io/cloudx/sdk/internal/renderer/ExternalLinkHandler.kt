package io.cloudx.sdk.internal.renderer

/**
 * Opens an external URL.
 */
fun interface ExternalLinkHandler {

    /**
     * Launches [url]; the result tells how it was launched, or why it could not be.
     */
    operator fun invoke(url: String): Result<ExternalLaunchMode>
}
