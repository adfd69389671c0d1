/*
 * Groups close and skip delays, muting default, and optional ctaText, orientation and decConfig.
 */
package io.cloudx.sdk.internal.bid

import kotlin.time.Duration

data class PlayerConfig(val closeDelay: Duration, val skipDelay: Duration, val mutedByDefault: Boolean, val ctaText: String?, val orientation: String?, val decConfig: DoubleEndCardConfig?)
