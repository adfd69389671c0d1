/*
 * Maps the `event` attribute strings of VAST `<Tracking>` elements to enum constants, building the
 * lookup table once so each name resolves with one map access.
 */
package io.cloudx.sdk.internal.renderer.vast

/** Tracking events identified by the `event` attribute value on `<Tracking>` elements. */
internal enum class VastTrackingEvent(val xmlName: String) {
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    CLOSE_LINEAR("closeLinear"),
    PAUSE("pause"),
    RESUME("resume"),
    SKIP("skip"),
    MUTE("mute"),
    UNMUTE("unmute"),
    CREATIVE_VIEW("creativeView");

companion object {
    private val byXmlName: Map<String, VastTrackingEvent> = entries.associateBy { it.xmlName }

    /**
     * Returns null for any name not listed; matching is exact and case-sensitive, so `"Start"`
     * does not resolve.
     */
    fun fromXmlName(name: String): VastTrackingEvent? = byXmlName[name]
}
}
