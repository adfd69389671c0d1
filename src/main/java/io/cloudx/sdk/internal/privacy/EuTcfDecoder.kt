package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Decoder for EU GDPR consent (IAB TCF v2) - TCString format
 *
 * TCString is a Base64 URL-encoded bit string containing GDPR consent information
 */
class EuTcfDecoder(
    private val vendorId: Int,
) {

    private val logger = CXLogger.forComponent("EuTcfDecoder")

    companion object {
        // TCF v2 field offsets (bit positions)
        private const val PURPOSE_CONSENT_OFFSET = 152 // Purposes consent bits start here
        // 16 bits starting at 213 cover bits 213 to 228, ending just before the IsRange flag at
        // 229.
        private const val MAX_VENDOR_ID_OFFSET = 213 // Max Vendor ID field
        private const val MAX_VENDOR_ID_LENGTH = 16
        private const val ENCODING_TYPE_OFFSET = 229 // IsRange encoding flag
        private const val VENDOR_CONSENT_OFFSET = 230 // Bit field encoding starts here
    }

    /**
     * Decode GDPR consent data from TCString
     * Returns null if TCString is invalid or cannot be parsed
     */
    fun decode(tcString: String) = try {
        // Any exception from decoding or reading bits makes decode return null instead of
        // throwing. Only the core segment, before the first '.', holds the fields read here.
        val bitString = BitStringUtils.base64UrlToBits(tcString.substringBefore('.'))
        logger.d("Decoded TCF bit string length: ${bitString.length} bits")

        val hasPurposeConsent1 = BitStringUtils.readBit(bitString, PURPOSE_CONSENT_OFFSET) // Purpose 1
        val hasPurposeConsent7 = BitStringUtils.readBit(bitString, PURPOSE_CONSENT_OFFSET + 6) // Purpose 7
        val hasVendorConsent = parseVendorConsent(bitString)

        GppConsent(
            purposeConsent1 = hasPurposeConsent1,
            purposeConsent7 = hasPurposeConsent7,
            vendorConsent = hasVendorConsent
        )
    } catch (e: Exception) {
        logger.e("TC string decode failed", e)
        null
    }

    /**
     * Parse vendor consent from TCF v2 vendor consent section
     */
    private fun parseVendorConsent(bitString: String): Boolean {
        // Failures in the vendor section yield false, so decode still returns a result with
        // vendorConsent false.
        return try {
            // Check if we have enough bits for basic header
            if (bitString.length < VENDOR_CONSENT_OFFSET) {
                logger.e("TCF string too short (${bitString.length} bits), missing vendor consent section")
                return false
            }

            // Read Max Vendor ID
            val maxVendorId = BitStringUtils.readInt(bitString, MAX_VENDOR_ID_OFFSET, MAX_VENDOR_ID_LENGTH)
            // Vendor IDs above MaxVendorId cannot appear in either encoding, so neither section is
            // read for them.
            if (maxVendorId < vendorId) {
                logger.d("Vendor $vendorId is beyond MaxVendorId ($maxVendorId), no consent")
                return false
            }

            // Check encoding type (IsRange field)
            val isRangeEncoding = BitStringUtils.readBit(bitString, ENCODING_TYPE_OFFSET)

            if (!isRangeEncoding) {
                parseVendorConsentBitField(bitString)
            } else parseVendorConsentRange(bitString)
        } catch (e: Exception) {
            logger.e("Failed to parse vendor consent", e)
            false
        }
    }

    /**
     * Parse bit field encoding for vendor consent
     */
    private fun parseVendorConsentBitField(bitString: String): Boolean {
        // Bit field starts at VENDOR_CONSENT_OFFSET, vendor N is at bit (VENDOR_CONSENT_OFFSET + N - 1)
        val vendorBitIndex = ENCODING_TYPE_OFFSET + vendorId

        // ENCODING_TYPE_OFFSET + vendorId equals VENDOR_CONSENT_OFFSET + vendorId - 1; vendor 1
        // reads bit 230, vendor 10 reads bit 239.
        return if (vendorBitIndex < bitString.length) {
            BitStringUtils.readBit(bitString, vendorBitIndex)
        } else {
            logger.e("BitField too short for vendor $vendorId")
            false
        }
    }

    /**
     * Parse range encoding for vendor consent
     */
    private fun parseVendorConsentRange(bitString: String): Boolean {
        // Range encoding structure:
        // - NumEntries (12 bits)
        // - Entries array with range data

        var bitOffset = ENCODING_TYPE_OFFSET + 1 // Skip encoding type flag

        // Read number of entries
        if (bitOffset + 12 > bitString.length) {
            logger.e("Range encoding too short, missing NumEntries")
            return false
        }
        // NumEntries is 12 bits, so 0 to 4095; zero entries skips the loop and gives no consent.
        val numEntries = BitStringUtils.readInt(bitString, bitOffset, 12)

        bitOffset += 12

        // Scan through range entries
        for (i in 0 until numEntries) {
            // Each entry starts with IsRange bit
            if (bitOffset >= bitString.length) {
                logger.e("Range encoding too short at entry $i")
                return false
            }

            // Each entry is one flag bit plus 32 bits for a range or 16 for a single ID; bitOffset
            // must move past entries that don't match so the next one is read aligned.
            val isRange = BitStringUtils.readBit(bitString, bitOffset)
            bitOffset++

            if (isRange) {
                // Range entry: StartVendorID (16) + EndVendorID (16)
                if (bitOffset + 32 > bitString.length) {
                    logger.e("Range encoding too short for vendor range")
                    return false
                }
                val startVendorId = BitStringUtils.readInt(bitString, bitOffset, 16)
                bitOffset += 16
                val endVendorId = BitStringUtils.readInt(bitString, bitOffset, 16)
                bitOffset += 16

                // Both ends are inclusive; a range whose start is above its end matches nothing.
                if (vendorId in startVendorId..endVendorId) {
                    return true
                }
            } else {
                // Single vendor entry: VendorID (16)
                if (bitOffset + 16 > bitString.length) {
                    logger.e("Range encoding too short for single vendor ID")
                    return false
                }
                val singleVendorId = BitStringUtils.readInt(bitString, bitOffset, 16)
                bitOffset += 16

                if (singleVendorId == vendorId) {
                    return true
                }
            }
        }

        // No entry covered the vendor.
        return false
    }
}
