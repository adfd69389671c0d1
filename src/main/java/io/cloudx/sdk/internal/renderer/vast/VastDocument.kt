package io.cloudx.sdk.internal.renderer.vast

/**
 * One document of a VAST response — either a terminal inline payload, or a wrapper that points at another
 * document.
 */
internal sealed interface VastDocument {

    /**
     * Terminal document: the chain of documents ends here.
     */
    data class Inline(val ad: VastAd) : VastDocument

    /**
     * Points at another document through adTagUri while keeping its own ad payload alongside.
     */
    data class Wrapper(
        /** The URL of the document this wrapper points at. */
        val adTagUri: String,
        /** The wrapper's own ``<Ad>`` payload (impressions, tracking, errors, …). */
        val wrapperAd: VastAd
    ) : VastDocument
}
