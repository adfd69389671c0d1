/*
 * Bundles an app icon URL, app name, call-to-action text and click-through value, each of which
 * may be null.
 */
package io.cloudx.sdk.internal.bid

data class DoubleEndCardConfig(
    val appIconUrl: String?,
    val appName: String?,
    val ctaText: String?,
    val clickThrough: String?
)
