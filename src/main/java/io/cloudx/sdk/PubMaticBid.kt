package io.cloudx.sdk

import androidx.annotation.Keep

/**
 * Platform is fixed to PUBMATIC; dealId may be null.
 */
@Keep
class PubMaticBid(
  val price: Double,
  val dealId: String?,
  extras: Map<String,String>
): CloudXArbiterBid(platform = CloudXArbiterPlatform.PUBMATIC, extras = extras)
