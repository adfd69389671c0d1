package io.cloudx.sdk.internal.renderer.mraid

/**
 * Receives the MRAID calls that [MraidBridge] validated, always on the main thread.
 */
internal interface MraidBridgeHandler {
    fun onOpen(url: String)
    fun onClose()
    fun onUnload()
    fun onContentError(mediaType: String, src: String, error: String)
    fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)

    /** The creative called expand, resize or useCustomClose, which this container does not offer. */
    fun onUnsupportedFeature(feature: String)
}
