/*
 * Builds the HTML end cards a VAST ad shows after its video: at most one companion card, picked
 * among companions with a renderable resource by how they fit the screen, then an optional double
 * end card built from the bid's config. Each card carries its page, a kind label, its
 * creative-view and click-tracking URLs, and either a click-through URL or a flag that the page
 * routes its own clicks. The card list is computed once at construction, and callers step through
 * it by index with cardAt.
 */
package io.cloudx.sdk.internal.renderer.vast.endcard

import android.text.TextUtils
import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.renderer.vast.VastAd
import io.cloudx.sdk.internal.renderer.vast.VastCompanion
import io.cloudx.sdk.internal.renderer.vast.VastFullscreenAd
import io.cloudx.sdk.internal.renderer.vast.VastTrackingEvent
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument

/**
 * The end cards shown after the video, in order: the companion that best fits the screen, then
 * the double end card when [decConfig] gives an app and a destination. Close steps through them.
 */
internal class VastEndCardController(
    ad: VastAd,
    decConfig: DoubleEndCardConfig?,
    private val screenWidthPx: Int,
    private val screenHeightPx: Int,
) {

    /**
     * One end card. A card whose page handles its own links ([routesCreativeClick]) has no
     * [clickThroughUrl]: its navigations are routed to the renderer instead of a tap surface.
     */
    class Card(
        val html: String,
        val kind: String,
        val routesCreativeClick: Boolean,
        val creativeViewUrls: List<String>,
        val clickThroughUrl: String?,
        val clickTrackingUrls: List<String>,
    )

    /**
     * listOfNotNull drops a missing companion or a double end card that could not be built, so the
     * list holds zero, one or two cards, with the companion first when there is one.
     */
    val cards: List<Card> = listOfNotNull(
        bestCompanion(ad.companions)?.let(::companionCard),
        decConfig?.let { doubleEndCard(it, ad) },
    )

    /**
     * Returns null for a negative index or one past the last card, which callers can read as no
     * more cards.
     */
    fun cardAt(index: Int): Card? = cards.getOrNull(index)

    /**
     * Example on a 1080x1920 screen: a 300x250 and a 1080x1920 companion both fit, and the
     * 1080x1920 one wins by its larger area; a 1200x627 one does not fit and is picked only when
     * no companion fits.
     */
    private fun bestCompanion(companions: List<VastCompanion>): VastCompanion? =
        companions
            .filter { it.hasRenderableResource() }
            // Companions that fit the screen first, the largest of them; then the smallest of the rest.
            .sortedWith(
                compareBy<VastCompanion> { !fitsScreen(it) }
                    .thenBy { if (fitsScreen(it)) -area(it) else area(it) },
            )
            .firstOrNull()

    /**
     * An HTTPS image, any inline HTML or an HTTPS iframe URL qualifies; a static resource with a
     * non-image MIME type or a plain-HTTP URL is filtered out.
     */
    private fun VastCompanion.hasRenderableResource(): Boolean =
        isImage(this) || htmlResource != null || iframeResourceUrl?.let(::isHttps) == true

    private fun isImage(companion: VastCompanion): Boolean =
        companion.staticResourceUrl?.let(::isHttps) == true &&
            companion.staticResourceMimeType?.trim()?.lowercase()?.startsWith("image/") == true

    /**
     * A width or height of zero or below never fits, since both ranges start at 1.
     */
    private fun fitsScreen(companion: VastCompanion): Boolean =
        companion.widthPx in 1..screenWidthPx && companion.heightPx in 1..screenHeightPx

    /**
     * Multiplied as Long so large declared sizes cannot overflow Int.
     */
    private fun area(companion: VastCompanion): Long = companion.widthPx.toLong() * companion.heightPx

    private fun companionCard(companion: VastCompanion): Card {
        val creativeViewUrls = companion.trackingEvents[VastTrackingEvent.CREATIVE_VIEW].orEmpty()
        // Branch order gives image over HTML over iframe; for a companion that passed
        // hasRenderableResource, reaching the last branch means its iframe URL is HTTPS and
        // non-null.
        return when {
            // URL and alt text are HTML-escaped before going into attributes; the image scales
            // down to the screen and keeps its aspect ratio.
            isImage(companion) -> Card(
                html = page(
                    """<img src="${escape(companion.staticResourceUrl!!)}" alt="${escape(companion.altText.orEmpty())}" """ +
                        """style="max-width:100%;max-height:100%;object-fit:contain">""",
                ),
                kind = "companion_static",
                routesCreativeClick = false,
                creativeViewUrls = creativeViewUrls,
                clickThroughUrl = companion.clickThroughUrl,
                clickTrackingUrls = companion.clickTrackingUrls,
            )
            // Inline HTML is wrapped as a full document whose own links drive clicks, so no
            // click-through URL is set.
            companion.htmlResource != null -> Card(
                html = wrapMarkupAsHtmlDocument(companion.htmlResource),
                kind = "companion_html",
                routesCreativeClick = true,
                creativeViewUrls = creativeViewUrls,
                clickThroughUrl = null,
                clickTrackingUrls = companion.clickTrackingUrls,
            )
            else -> Card(
                html = page(
                    """<iframe src="${escape(companion.iframeResourceUrl!!)}" """ +
                        """style="border:0;width:100%;height:100%" scrolling="no"></iframe>""",
                ),
                kind = "companion_iframe",
                routesCreativeClick = true,
                creativeViewUrls = creativeViewUrls,
                clickThroughUrl = null,
                clickTrackingUrls = companion.clickTrackingUrls,
            )
        }
    }

    /** App icon, name and CTA; a tap anywhere opens the configured destination (or the video's). */
    private fun doubleEndCard(config: DoubleEndCardConfig, ad: VastAd): Card? {
        // The destination falls back to the video's click-through; with neither, there is no
        // double end card.
        val clickThrough = config.clickThrough ?: ad.linear.clickThroughUrl ?: return null
        val iconUrl = config.appIconUrl?.takeIf(::isHttps)
        // A non-HTTPS icon was dropped above, so a config that leaves neither an icon nor an app
        // name yields no card.
        if (iconUrl == null && config.appName == null) return null
        val icon = iconUrl?.let { """<img src="${escape(it)}" alt="" style="width:96px;height:96px;border-radius:20px">""" }.orEmpty()
        val name = config.appName?.let { """<div style="margin-top:16px;font-size:22px;font-weight:bold">${escape(it)}</div>""" }.orEmpty()
        val cta = escape(config.ctaText ?: VastFullscreenAd.DEFAULT_CTA_TEXT)
        // Uses the video's click tracking and sends no creative-view tracking of its own.
        return Card(
            html = page(
                """<div style="display:flex;flex-direction:column;align-items:center;color:#fff;font-family:sans-serif">""" +
                    icon + name +
                    """<div style="margin-top:24px;padding:12px 32px;border-radius:24px;background:#1a73e8;font-size:18px">$cta</div>""" +
                    "</div>",
            ),
            kind = "double_end_card",
            routesCreativeClick = false,
            creativeViewUrls = emptyList(),
            clickThroughUrl = clickThrough,
            clickTrackingUrls = ad.linear.clickTrackingUrls,
        )
    }

    /**
     * Wraps a body in a black full-viewport page that centres its content and hides overflow.
     */
    private fun page(body: String): String =
        "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}" +
            "body{display:flex;align-items:center;justify-content:center}</style></head><body>" +
            body + "</body></html>"

    /**
     * Encodes characters such as <, >, & and quotes, so config and companion text cannot break the
     * markup.
     */
    private fun escape(text: String): String = TextUtils.htmlEncode(text)

    /**
     * A case-insensitive prefix check only; the URL is not parsed.
     */
    private fun isHttps(url: String): Boolean = url.startsWith("https://", ignoreCase = true)
}
