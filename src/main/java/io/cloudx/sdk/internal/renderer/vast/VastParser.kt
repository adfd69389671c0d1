/*
 * Turns a VAST XML string into a VastDocument, or into a failure that carries a VAST error code.
 * parse rejects DTDs by a text search and builds a small element tree with XmlPullParser. It
 * checks the root and the version, then hands the first matching ad to parseInline or
 * parseWrapper. Both of those call parseAd, which collects impression, error and viewability URLs,
 * companions and verifications around a VastLinear built by parseLinear. All text is read through
 * Node.text, so blank elements count as absent, and URL lists are de-duplicated. Times and offsets
 * are parsed by the companion functions.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import java.io.StringReader
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parses one VAST 2.0–4.x document into a [VastDocument]: the first ad that is an `<InLine>` or
 * a `<Wrapper>`. Failures carry the VAST code: 100 malformed XML (a DTD included), 101 not a
 * VAST document or a wrapper without its tag URI, 102 unsupported version, 303 no ad, 201 an
 * inline ad without a linear creative, 403 no media file of a playable type.
 */
internal class VastParser {

    fun parse(xml: String): CXResult<VastDocument> {
        // No DTD is read at all, so no entity can be declared or fetched.
        if (xml.contains("<!DOCTYPE", ignoreCase = true)) {
            return vastFailure(100, "VAST XML must not declare a DTD.")
        }
        val root = (
            try {
                readTree(xml)
            } catch (e: Exception) {
                // Pull-parser errors, and the open-element check at the end of readTree, both
                // become code 100 with the exception's message.
                return vastFailure(100, "Malformed VAST XML: ${e.message}", e)
            }
        ) ?: return vastFailure(100, "VAST XML has no root element.")

        // Namespace processing is off, so a prefixed root such as vast:VAST does not match and
        // fails with 101.
        if (root.name != "VAST") return vastFailure(101, "Root element is <${root.name}>, not <VAST>.")
        val version = root.attrs["version"]
        // A missing version attribute is accepted. A present one is judged by its major number:
        // 4.2 gives 4 and passes, while 1.0 or a non-numeric value gives 102.
        val major = version?.trim()?.substringBefore('.')?.toIntOrNull()
        if (version != null && major !in SUPPORTED_MAJOR_VERSIONS) {
            return vastFailure(102, "Unsupported VAST version $version.")
        }

        // Ads are scanned in document order, and InLine is tried before Wrapper within each ad.
        // Ads with neither child are skipped, and the first ad with either one decides the result.
        for (ad in root.children("Ad")) {
            ad.child("InLine")?.let { return parseInline(it) }
            ad.child("Wrapper")?.let { return parseWrapper(it) }
        }
        return vastFailure(303, "VAST document contains no ad.")
    }

    private fun parseInline(inline: Node): CXResult<VastDocument> {
        // Only the first creative that contains a Linear is used.
        val linearNode = inline.linearNode()
            ?: return vastFailure(201, "Inline ad has no linear creative.")
        val linear = parseLinear(linearNode)
        // Only playable files count for this check, but every parsed file, playable or not, stays
        // in the linear.
        if (linear.mediaFiles.none { it.isPlayable }) {
            return vastFailure(403, "Inline ad has no media file of a supported type.")
        }
        return VastDocument.Inline(parseAd(inline, linear)).toSuccess()
    }

    private fun parseWrapper(wrapper: Node): CXResult<VastDocument> {
        // A blank VASTAdTagURI counts as missing.
        val adTagUri = wrapper.child("VASTAdTagURI")?.text
            ?: return vastFailure(101, "Wrapper ad has no VASTAdTagURI.")
        // A wrapper carries only tracking: its linear has no media files of its own.
        val linear = wrapper.linearNode()?.let(::parseLinear) ?: EMPTY_LINEAR
        return VastDocument.Wrapper(adTagUri, parseAd(wrapper, linear)).toSuccess()
    }

    /**
     * Companions are gathered from every creative, not only from the one holding the linear.
     */
    private fun parseAd(ad: Node, linear: VastLinear) = VastAd(
        impressionUrls = ad.children("Impression").texts(),
        errorUrls = ad.children("Error").texts(),
        viewableImpressionUrls = ad.children("ViewableImpression").flatMap { it.children("Viewable") }.texts(),
        linear = linear,
        companions = ad.creatives()
            .flatMap { it.child("CompanionAds")?.children("Companion").orEmpty() }
            .map(::parseCompanion),
        verifications = parseVerifications(ad),
    )

    private fun parseLinear(linear: Node): VastLinear {
        // The same Tracking list feeds two outputs: trackingEvents skips progress entries, and the
        // progressEvents filter below picks them up.
        val tracking = linear.child("TrackingEvents")?.children("Tracking").orEmpty()
        val clicks = linear.child("VideoClicks")
        return VastLinear(
            duration = linear.child("Duration")?.text?.let(::parseTime),
            skipOffset = linear.attrs["skipoffset"]?.let(::parseOffset),
            mediaFiles = linear.child("MediaFiles")?.children("MediaFile").orEmpty().mapNotNull(::parseMediaFile),
            trackingEvents = trackingEvents(tracking),
            progressEvents = tracking
                .filter { it.attrs["event"] == "progress" }
                .mapNotNull { node ->
                    val offset = node.attrs["offset"]?.let(::parseOffset) ?: return@mapNotNull null
                    // Each progress node becomes its own event with one URL, so two nodes at the
                    // same offset stay separate. A node without a valid offset or URL is dropped.
                    node.text?.let { VastProgressEvent(offset, listOf(it)) }
                },
            clickThroughUrl = clicks?.child("ClickThrough")?.text,
            clickTrackingUrls = clicks?.children("ClickTracking")?.texts().orEmpty(),
        )
    }

    private fun parseMediaFile(node: Node): VastMediaFile? {
        val url = node.text ?: return null
        // bitrate takes precedence. Otherwise minBitrate and maxBitrate are averaged with integer
        // division, e.g. 500 and 1501 give 1000. A lone minBitrate is used as it is, and a lone
        // maxBitrate gives null.
        val bitrate = node.attrs["bitrate"]?.trim()?.toIntOrNull()
            ?: node.attrs["minBitrate"]?.trim()?.toIntOrNull()?.let { min ->
                node.attrs["maxBitrate"]?.trim()?.toIntOrNull()?.let { max -> (min + max) / 2 } ?: min
            }
        return VastMediaFile(
            url = url,
            mimeType = node.attrs["type"],
            delivery = node.attrs["delivery"],
            width = node.attrs["width"]?.trim()?.toIntOrNull(),
            height = node.attrs["height"]?.trim()?.toIntOrNull(),
            bitrateKbps = bitrate,
            apiFramework = node.attrs["apiFramework"],
        )
    }

    private fun parseCompanion(node: Node): VastCompanion {
        val staticResource = node.child("StaticResource")
        // Missing or non-numeric companion sizes become 0, not null.
        return VastCompanion(
            widthPx = node.attrs["width"]?.trim()?.toIntOrNull() ?: 0,
            heightPx = node.attrs["height"]?.trim()?.toIntOrNull() ?: 0,
            staticResourceUrl = staticResource?.text,
            staticResourceMimeType = staticResource?.attrs?.get("creativeType"),
            htmlResource = node.child("HTMLResource")?.text,
            iframeResourceUrl = node.child("IFrameResource")?.text,
            altText = node.child("AltText")?.text,
            clickThroughUrl = node.child("CompanionClickThrough")?.text,
            clickTrackingUrls = node.children("CompanionClickTracking").texts(),
            trackingEvents = trackingEvents(node.child("TrackingEvents")?.children("Tracking").orEmpty()),
        )
    }

    /** VAST 4.1 `<AdVerifications>` in the ad, or the VAST 3 form inside an `<Extension>`. */
    private fun parseVerifications(ad: Node): List<VastVerification> {
        // A direct AdVerifications comes first, then any found inside Extension elements, in
        // document order.
        val containers = listOfNotNull(ad.child("AdVerifications")) +
            ad.child("Extensions")?.children("Extension").orEmpty().mapNotNull { it.child("AdVerifications") }
        return containers.flatMap { it.children("Verification") }.mapNotNull { verification ->
            val jsResourceUrl = verification.child("JavaScriptResource")?.text ?: return@mapNotNull null
            VastVerification(
                vendor = verification.attrs["vendor"],
                jsResourceUrl = jsResourceUrl,
                verificationParameters = verification.child("VerificationParameters")?.text,
            )
        }
    }

    private fun trackingEvents(tracking: List<Node>): Map<VastTrackingEvent, List<String>> {
        // The linked map keeps events in first-seen order; the URLs of each event are
        // de-duplicated at the end, keeping their first order.
        val events = linkedMapOf<VastTrackingEvent, MutableList<String>>()
        for (node in tracking) {
            // Unknown events (and progress, read separately) are skipped.
            val event = node.attrs["event"]?.let(VastTrackingEvent::fromXmlName) ?: continue
            // A tracking node with a known event but blank text is dropped.
            val url = node.text ?: continue
            events.getOrPut(event) { mutableListOf() }.add(url)
        }
        return events.mapValues { it.value.distinct() }
    }

    private fun Node.creatives(): List<Node> = child("Creatives")?.children("Creative").orEmpty()

    private fun Node.linearNode(): Node? = creatives().firstNotNullOfOrNull { it.child("Linear") }

    private fun List<Node>.texts(): List<String> = mapNotNull { it.text }.distinct()

    /** Element tree of the document: names, attributes and trimmed text (CDATA included). */
    private class Node(val name: String, val attrs: Map<String, String>) {
        // Children are kept in document order, which child and children rely on.
        val childNodes = mutableListOf<Node>()
        // Text from every TEXT event directly inside this element is appended, so text split
        // around child elements is joined into one string.
        val rawText = StringBuilder()

        /** The trimmed text, or null when blank. */
        val text: String? get() = rawText.toString().trim().takeIf { it.isNotEmpty() }

        // Only the first child with that name is returned; any later duplicates are ignored here.
        fun child(name: String): Node? = childNodes.firstOrNull { it.name == name }

        fun children(name: String): List<Node> = childNodes.filter { it.name == name }
    }

    private fun readTree(xml: String): Node? {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        // Namespaces are left unprocessed, so element names keep any prefix and must match
        // exactly.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))
        val stack = ArrayDeque<Node>()
        var root: Node? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val attrs = (0 until parser.attributeCount).associate {
                        parser.getAttributeName(it) to parser.getAttributeValue(it)
                    }
                    val node = Node(parser.name, attrs)
                    // With no open parent, the node becomes the root; otherwise it is attached to
                    // the innermost open element.
                    stack.lastOrNull()?.childNodes?.add(node) ?: run { root = node }
                    stack.addLast(node)
                }
                XmlPullParser.END_TAG -> stack.removeLast()
                // Text outside any element, such as whitespace before the root, is ignored.
                XmlPullParser.TEXT -> stack.lastOrNull()?.rawText?.append(parser.text)
                // A document cut off with elements still open (a truncated response) is malformed.
                XmlPullParser.END_DOCUMENT -> return root.also { check(stack.isEmpty()) { "Unexpected end of document" } }
            }
        }
    }

    private companion object {
        /**
         * Major versions 2, 3 and 4 are accepted, so any 4.x passes.
         */
        val SUPPORTED_MAJOR_VERSIONS = 2..4

        val EMPTY_LINEAR = VastLinear(
            duration = null,
            skipOffset = null,
            mediaFiles = emptyList(),
            trackingEvents = emptyMap(),
            progressEvents = emptyList(),
            clickThroughUrl = null,
            clickTrackingUrls = emptyList(),
        )

        /**
         * Hours take any number of digits, minutes and seconds one or two digits, and fractions up
         * to three digits. Values above 59 are accepted as they are, e.g. 00:00:75 gives 75 s.
         */
        private val TIME = Regex("""(\d+):(\d{1,2}):(\d{1,2})(?:\.(\d{1,3}))?""")

        /** `HH:MM:SS` or `HH:MM:SS.mmm`; null when malformed. */
        fun parseTime(value: String): Duration? {
            val match = TIME.matchEntire(value.trim()) ?: return null
            val (h, m, s, ms) = match.destructured
            // The fraction is right-padded to milliseconds, so .5 gives 500 ms and .05 gives 50
            // ms. For example, 00:01:15.5 gives 75.5 s.
            return h.toLong().hours + m.toLong().minutes + s.toLong().seconds +
                (ms.takeIf { it.isNotEmpty() }?.padEnd(3, '0')?.toLong() ?: 0L).milliseconds
        }

        /** `n%` (0 to 100) or a time; null when malformed. */
        fun parseOffset(value: String): VastSkipOffset? {
            val trimmed = value.trim()
            if (trimmed.endsWith("%")) {
                // Fractional percents are truncated, e.g. 12.7% gives 12. A value outside 0 to
                // 100, or one that is not a number, gives null.
                val percent = trimmed.dropLast(1).trim().toDoubleOrNull()?.toInt() ?: return null
                return VastSkipOffset.Percent(percent).takeIf { percent in 0..100 }
            }
            return parseTime(trimmed)?.let(VastSkipOffset::Time)
        }
    }
}
