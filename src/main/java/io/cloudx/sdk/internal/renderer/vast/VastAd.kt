package io.cloudx.sdk.internal.renderer.vast

/** Single VAST ad: tracking URLs, linear creative, companions and verifications. */
internal data class VastAd(
  val impressionUrls: List<String>,
  val errorUrls: List<String>,
  val viewableImpressionUrls: List<String>,
  val linear: VastLinear,
  val companions: List<VastCompanion>,
  val verifications: List<VastVerification>,
)
