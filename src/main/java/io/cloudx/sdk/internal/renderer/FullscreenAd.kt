package io.cloudx.sdk.internal.renderer

/**
 * A fullscreen renderer engine (MRAID or VAST): [load] the creative, [show] it once, [destroy] it.
 * Outcomes arrive on [listener].
 */
interface FullscreenAd {

    val listener: Listener

    fun load()

    fun show()

    fun destroy()

    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()
        fun onClick()

        /** The ad ran long enough to count as completed (reward eligibility). */
        fun onComplete()
        fun onHide()
    }
}
