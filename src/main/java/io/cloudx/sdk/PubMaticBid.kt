package io.cloudx.sdk

import androidx.annotation.Keep

/**
 * Platform is fixed to PUBMATIC; partnerName may be null.
 */
@Keep
class PubMaticBid(
  val price: Double,
  val partnerName: String?,
  extras: Map<String,String>
): CloudXArbiterBid(platform = CloudXArbiterPlatform.PUBMATIC, extras = extras)
