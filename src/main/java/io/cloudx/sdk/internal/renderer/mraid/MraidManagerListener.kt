package io.cloudx.sdk.internal.renderer.mraid

/**
 * What [MraidManager] reports to the banner or fullscreen ad that owns it.
 */
internal interface MraidManagerListener {
    /** The page loaded and the MRAID `ready` event was fired. */
    fun onMraidReady()
    fun onMraidContentError(mediaType: String, src: String, error: String)

    /** `mraid.open(url)` opened [url] outside the app: a click. */
    fun onMraidOpenUrl(url: String)

    /** The creative asked to close (or unload) a fullscreen ad. */
    fun onMraidClose()
    fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
}
