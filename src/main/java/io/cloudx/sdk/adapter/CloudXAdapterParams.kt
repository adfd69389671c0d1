package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward

/**
 * Handed to an adapter's load(); it carries nothing yet.
 */
class CloudXAdapterLoadParams

/**
 * Handed to a full-screen adapter's show(): the activity to show over.
 */
class CloudXAdapterShowParams(val activity: Activity)

/**
 * What a banner/MREC adapter factory needs: the bid's markup and extras, the slot size and the
 * listener the adapter reports to.
 */
class CloudXAdViewAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val adViewSize: CloudXAdViewSize,
    val listener: CloudXAdViewAdapterListener,
    val logger: CloudXLogger,
)

class CloudXInterstitialAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val listener: CloudXInterstitialAdapterListener,
    val logger: CloudXLogger,
)

class CloudXRewardedAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val reward: CloudXReward,
    val listener: CloudXRewardedAdapterListener,
    val logger: CloudXLogger,
)

class CloudXNativeAdAdapterParams(
    val context: Context,
    val adUnitId: String,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any?>,
    val listener: CloudXNativeAdAdapterListener,
    val logger: CloudXLogger,
)

/**
 * What a bid-request-extras provider needs to produce its extras for one ad request.
 */
class CloudXAdapterBidExtrasParams(
    val context: Context,
    val adUnitId: String,
    val adFormat: CloudXAdFormat,
    val serverExtras: Bundle,
    val listener: CloudXAdapterBidExtrasListener,
    val logger: CloudXLogger,
)

/**
 * What an adapter initializer needs: the bidder's init data from the config and the test flag.
 */
class CloudXAdapterInitParams(
    val context: Context,
    val initData: Bundle?,
    val isTestMode: Boolean,
    val listener: CloudXAdapterInitListener,
    val logger: CloudXLogger,
)

class CloudXAdapterPrivacyParams(
    val context: Context,
    val privacySettings: CloudXAdapterPrivacySettings,
    val logger: CloudXLogger,
)
