package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the GPP string and applicable section ids from the default preferences and decodes its
 * sections. The GPP header lists the section ids, in the order the sections follow it, separated
 * by "~". Within a section only the core segment (before any ".") is read.
 */
internal class GPPProviderImpl(
    private val prefs: SharedPreferences,
    private val tcfDecoder: EuTcfDecoder,
) : GPPProvider {

    private val logger = CXLogger.forComponent("GPPProvider")

    override fun gppString(): String? =
        prefs.getString("IABGPP_HDR_GppString", null)?.takeIf { it.isNotBlank() }

    /** IABGPP_GppSID holds ids separated by "_", e.g. "2_7". */
    override fun gppSid(): List<Int>? =
        prefs.getString("IABGPP_GppSID", null)
            ?.split('_')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.isNotEmpty() }

    /** With no [target], the first section of EU TCF, US CA, US national that decodes. */
    override fun decodeGpp(target: GppTarget?): GppConsent? {
        val sections = sectionsById() ?: return null
        val targets = target?.let { listOf(it) } ?: GppTarget.entries
        return targets.firstNotNullOfOrNull { t ->
            val section = sections[t.sectionId] ?: return@firstNotNullOfOrNull null
            when (t) {
                GppTarget.EU_TCF -> decodeTcString(section)
                GppTarget.US_CA -> decodeUsSection(section, saleOptOutOffset = US_CA_SALE_OPT_OUT)
                GppTarget.US_NATIONAL -> decodeUsSection(section, saleOptOutOffset = US_NAT_SALE_OPT_OUT)
            }
        }
    }

    override fun extractTcStringFromGpp(): String? = sectionsById()?.get(GppTarget.EU_TCF.sectionId)

    override fun decodeTcString(tcString: String): GppConsent? =
        tcfDecoder.decode(tcString)

    /** Section strings keyed by section id; null when there is no GPP string or it does not parse. */
    private fun sectionsById(): Map<Int, String>? {
        val parts = gppString()?.split('~') ?: return null
        return try {
            val ids = decodeHeaderSectionIds(BitStringUtils.base64UrlToBits(parts[0]))
            ids.zip(parts.drop(1)).toMap()
        } catch (e: Exception) {
            logger.e("GPP string decode failed", e)
            null
        }
    }

    /**
     * Sale opt-out and sharing opt-out are adjacent 2-bit fields: 1 opted out, 2 did not, 0 not
     * applicable.
     */
    private fun decodeUsSection(section: String, saleOptOutOffset: Int): GppConsent? = try {
        val bits = BitStringUtils.base64UrlToBits(section.substringBefore('.'))
        GppConsent(
            saleOptOut = BitStringUtils.readInt(bits, saleOptOutOffset, 2) == OPTED_OUT,
            sharingOptOut = BitStringUtils.readInt(bits, saleOptOutOffset + 2, 2) == OPTED_OUT,
        )
    } catch (e: Exception) {
        logger.e("GPP US section decode failed", e)
        null
    }

    companion object {
        /** No IAB vendor id is set; vendor consent is decoded for it but not required. */
        private const val TCF_VENDOR_ID = 0

        private const val OPTED_OUT = 1
        // Bit offsets of SaleOptOut in the core segments: US CA after Version(6) and three 2-bit
        // notices, US national after Version(6) and six 2-bit notices.
        private const val US_CA_SALE_OPT_OUT = 12
        private const val US_NAT_SALE_OPT_OUT = 18

        fun create(context: Context): GPPProvider =
            GPPProviderImpl(createIabSharedPreferences(context), EuTcfDecoder(TCF_VENDOR_ID))

        /**
         * Header: Type(6), Version(6), then a Fibonacci range of section ids: a 12-bit count, and
         * per entry a range flag followed by one Fibonacci offset (single id) or two (start, end).
         * Each id is an offset from the previous one.
         */
        internal fun decodeHeaderSectionIds(bits: String): List<Int> {
            var index = 12
            val count = BitStringUtils.readInt(bits, index, 12)
            index += 12
            var last = 0
            val ids = mutableListOf<Int>()
            repeat(count) {
                val isRange = BitStringUtils.readBit(bits, index++)
                val (first, afterFirst) = readFibonacci(bits, index)
                index = afterFirst
                val start = first + last
                if (isRange) {
                    val (span, afterSpan) = readFibonacci(bits, index)
                    index = afterSpan
                    ids += start..(start + span)
                    last = start + span
                } else {
                    ids += start
                    last = start
                }
            }
            return ids
        }

        /** Fibonacci code ending in "11"; returns the value and the index after the code. */
        private fun readFibonacci(bits: String, from: Int): Pair<Int, Int> {
            val end = bits.indexOf("11", from)
            require(end >= 0) { "Unterminated Fibonacci code" }
            var a = 1
            var b = 2
            var value = 0
            for (i in from..end) {
                if (bits[i] == '1') value += a
                val next = a + b
                a = b
                b = next
            }
            return value to end + 2
        }
    }
}
