package io.cloudx.sdk.internal.privacy

/**
 * GPP sections that privacy signals can be read from, with their GPP section id.
 */
internal enum class GppTarget(val sectionId: Int) {
    EU_TCF(2),
    US_CA(8),
    US_NATIONAL(7),
}
