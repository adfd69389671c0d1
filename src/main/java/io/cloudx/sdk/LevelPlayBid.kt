/*
 * Carries a LevelPlay bid's network name, revenue and precision, with the arbiter platform fixed
 * to LEVELPLAY.
 */
package io.cloudx.sdk

import androidx.annotation.Keep

@Keep
class LevelPlayBid(
  val networkName: String,
  val revenue: Double,
  val precision: String,
  extras: Map<String,String>
): CloudXArbiterBid(platform = CloudXArbiterPlatform.LEVELPLAY, extras = extras)
