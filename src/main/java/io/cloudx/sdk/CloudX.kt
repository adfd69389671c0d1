/*
 * Exposes the SDK's public calls as static methods that forward to internal singletons.
 * Initialization and teardown go to CXSdk.instance, targeting key-values and the hashed id go to
 * SdkKeyValueState, and privacy flags go to ManualPrivacyState. The key-value, hashed id and
 * privacy setters and every ad factory also record a telemetry metric. The arbiter call uses the
 * live SDK context's service and falls back when no context exists.
 */
package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import kotlin.time.measureTimedValue

/**
 * The SDK's public entry point: initialization, targeting, privacy, the arbiter and the ad
 * factories.
 */
object CloudX {

    /**
     * This is a getter, so the collector instance is looked up on each use and is not captured
     * when CloudX is first loaded.
     */
    private val metrics get() = TelemetryMetricsCollector.instance

    /**
     * Initializes the SDK once; [listener] hears one success or one failure.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?
    ) = CXSdk.instance.initialize(context, configuration, listener)

    /**
     * Releases what initialization built; [initialize] may be called again afterwards.
     */
    @JvmStatic
    fun deinitialize() = CXSdk.instance.deinitialize()

    /**
     * True exactly when CXSdk holds an SDK context; the arbiter call below makes the same check.
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = CXSdk.instance.sdkContext != null

    @JvmStatic
    fun getVersion(): String = SDK_VERSION

    /**
     * Logcat output below [level] is dropped; [CloudXLogLevel.NONE] silences it.
     */
    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        LogcatHandler.minLevel = level
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        // Setting a key again replaces its value, and every call is tracked in telemetry, repeats
        // included.
        SdkKeyValueState.appKeyValues[key] = value
        metrics.track(TelemetryMetric.SetAppKeyValues)
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        SdkKeyValueState.userKeyValues[key] = value
        metrics.track(TelemetryMetric.SetUserKeyValues)
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        SdkKeyValueState.hashedUserId = hashedUserId
        metrics.track(TelemetryMetric.SetHashedUserId)
    }

    /**
     * Removes the app and user key-values and the hashed user id.
     */
    @JvmStatic
    fun clearAllKeyValues() {
        // Empties both maps and the hashed id but, unlike the setters above, records no telemetry
        // metric.
        SdkKeyValueState.appKeyValues.clear()
        SdkKeyValueState.userKeyValues.clear()
        SdkKeyValueState.hashedUserId = null
    }

    /**
     * null leaves the decision to the IAB values stored by a consent platform.
     */
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        ManualPrivacyState.isDoNotSell = doNotSell
        metrics.track(TelemetryMetric.SetDoNotSell)
    }

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        // Null is stored as given, as in setDoNotSell, and the call is tracked either way.
        ManualPrivacyState.hasUserConsent = hasUserConsent
        metrics.track(TelemetryMetric.SetHasUserConsent)
    }

    /**
     * Picks the winner among [configuration]'s bids through the arbiter endpoint when the config
     * names one, else the highest plaintext bid.
     */
    @JvmStatic
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        // Reads sdkContext once, so the null check and the call below use the same service; a null
        // context sends the request to ArbiterService.fallback.
        val service = CXSdk.instance.sdkContext?.arbiterService
        if (service != null) {
            service.arbiter(configuration, listener)
        } else {
            ArbiterService.fallback(configuration, listener)
        }
    }

    @JvmStatic
    fun createBanner(activity: Activity, adUnitId: String): CloudXAdView {
        // measureTimedValue times only the constructor, and the duration goes into CreateBanner in
        // whole milliseconds, so a construction taking 3.7 ms is recorded as 3.
        val (view, duration) = measureTimedValue { CXAdView(activity, adUnitId, AdType.Banner.Standard) }
        metrics.track(TelemetryMetric.CreateBanner(duration.inWholeMilliseconds))
        return view
    }

    @JvmStatic
    fun createMREC(activity: Activity, adUnitId: String): CloudXAdView {
        // Timed the same way as createBanner, with the MREC type and the CreateMrec metric.
        val (view, duration) = measureTimedValue { CXAdView(activity, adUnitId, AdType.Banner.MREC) }
        metrics.track(TelemetryMetric.CreateMrec(duration.inWholeMilliseconds))
        return view
    }

    @JvmStatic
    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        // Only construction is timed; the interstitial is built from the ad unit id alone and
        // tracked as CreateInterstitial.
        val (ad, duration) = measureTimedValue { CXInterstitialAd(adUnitId) }
        metrics.track(TelemetryMetric.CreateInterstitial(duration.inWholeMilliseconds))
        return ad
    }

    @JvmStatic
    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        // Timed and tracked like the interstitial factory, under CreateRewarded.
        val (ad, duration) = measureTimedValue { CXRewardedAd(adUnitId) }
        metrics.track(TelemetryMetric.CreateRewarded(duration.inWholeMilliseconds))
        return ad
    }

    @JvmStatic
    fun createNativeAdLoader(context: Context, adUnitId: String): CloudXNativeAdLoader {
        // Timed and tracked like the other factories, under CreateNative.
        val (loader, duration) = measureTimedValue { CXNativeAdLoader(adUnitId) }
        metrics.track(TelemetryMetric.CreateNative(duration.inWholeMilliseconds))
        return loader
    }
}
