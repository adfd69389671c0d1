/*
 * Holds the SDK version constants and a stateless factory that turns the values a manager has at
 * hand into the params objects adapters receive. Every builder except the load and show ones
 * creates a new component logger from its tag, so an adapter's log lines pass through CXLogger
 * with that tag as prefix. Arguments are passed to the params constructors by position, so their
 * order has to match each constructor's.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

// [MAJOR].[MINOR].[PATCH]
internal const val SDK_VERSION = "4.1.7"

// [MAJOR].[MINOR].[PATCH][000]
internal const val SDK_VERSION_CODE = 4001000 + 7

/**
 * Builds the params handed to network adapters. Each carries a logger named by the given tag.
 */
internal object AdapterParamsFactory {

    /**
     * Load params hold no fields, so a new instance is made on each call.
     */
    fun createLoadParams(): CloudXAdapterLoadParams = CloudXAdapterLoadParams()

    /**
     * Show params only wrap the activity passed in.
     */
    fun createShowParams(activity: Activity): CloudXAdapterShowParams = CloudXAdapterShowParams(activity)

    /**
     * The tag becomes the logger's prefix; a tag of "XInterstitialAdapter" gives messages starting
     * "[XInterstitialAdapter]".
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXInterstitialAdapterListener,
        tag: String,
    ): CloudXInterstitialAdapterParams = CloudXInterstitialAdapterParams(
        context, adUnitId, adm, serverExtras, localExtras, listener, CXLogger.forComponent(tag),
    )

    /**
     * adapterExtras and adapterListener fill the serverExtras and listener slots of the rewarded
     * params; they are passed by position, after localExtras and reward.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: Bundle,
        localExtras: Map<String, Any?>,
        reward: CloudXReward,
        adapterListener: CloudXRewardedAdapterListener,
        tag: String,
    ): CloudXRewardedAdapterParams = CloudXRewardedAdapterParams(
        context, adUnitId, adm, adapterExtras, localExtras, reward, adapterListener, CXLogger.forComponent(tag),
    )

    /**
     * Same shape as the interstitial builder, with the tag named logTag.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXNativeAdAdapterListener,
        logTag: String,
    ): CloudXNativeAdAdapterParams = CloudXNativeAdAdapterParams(
        context, adUnitId, adm, serverExtras, localExtras, listener, CXLogger.forComponent(logTag),
    )

    /**
     * BannerManagerFactory calls this with empty localExtras, the ad type's size, and a log tag
     * made of the network followed by "BannerAdapter".
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        logTag: String,
    ): CloudXAdViewAdapterParams = CloudXAdViewAdapterParams(
        context, adUnitId, adm, serverExtras, localExtras, adViewSize, listener, CXLogger.forComponent(logTag),
    )

    /**
     * Unlike the load-time params, these carry the ad format and no markup, because they are built
     * for a bid request rather than for a won bid.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        logTag: String,
    ): CloudXAdapterBidExtrasParams = CloudXAdapterBidExtrasParams(
        context, adUnitId, adFormat, serverExtras, listener, CXLogger.forComponent(logTag),
    )

    /**
     * The params bundle may be null and is passed on unchanged as initData.
     */
    fun createInitParams(
        context: Context,
        params: Bundle?,
        isTestMode: Boolean,
        initListener: CloudXAdapterInitListener,
        logTag: String,
    ): CloudXAdapterInitParams = CloudXAdapterInitParams(
        context, params, isTestMode, initListener, CXLogger.forComponent(logTag),
    )

    /**
     * The privacy settings object is passed through as given; only the logger is added.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        tag: String,
    ): CloudXAdapterPrivacyParams = CloudXAdapterPrivacyParams(context, settings, CXLogger.forComponent(tag))
}
