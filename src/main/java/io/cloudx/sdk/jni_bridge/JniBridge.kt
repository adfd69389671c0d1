/*
 * Exposes the CloudX ad SDK to native code through static methods on one object. Most calls log
 * their arguments and queue the real SDK work as a coroutine on the main dispatcher, so they
 * return before that work runs. The version, initialization and readiness queries answer at once
 * on the caller's thread. Banner and MREC calls are forwarded by adUnitId to two separate view
 * managers. Interstitial and rewarded ads live in per-adUnitId maps: the first load creates the ad
 * and applies any extra parameters queued for that adUnitId, every load rebinds listeners, and
 * show, readiness and destroy look the ad up in the same map.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.internal.ArbiterBidJsonParser
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * JNI bridge to the CloudX SDK.
 *
 * Fullscreen ads are created lazily on [loadInterstitial]/[loadRewarded]
 * (one per adUnitId); listeners are set on every load.
 *
 * Every public method is `@JvmStatic` so JNI can call it without the object instance.
 *
 * Apart from the readiness, version and initialization queries, all bridge methods
 * launch onto an internal coroutine scope.
 */
@Keep
public object JniBridge {
    /**
     * Created on first use by any launching method. Dispatchers.Main runs the launched blocks on
     * the Android main thread, while isInterstitialReady, isRewardedReady, getVersion and
     * isInitialized run on whatever thread calls them.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Main) }
    private val logger = CXLogger.forComponent("JniBridge")

    // Fullscreen ads tracked per adUnitId.
    internal val interstitials = Collections.synchronizedMap(mutableMapOf<String, CloudXInterstitialAd>())
    /**
     * Each single get, put and remove on these maps is synchronized. The ready checks read them
     * from the caller's thread, while the launched blocks write them on the main thread.
     */
    internal val rewardedAds = Collections.synchronizedMap(mutableMapOf<String, CloudXRewardedAd>())

    // Extra parameters set before the ad for an adUnitId exists; applied when the ad is created.
    internal val pendingInterstitialExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())
    /**
     * Inner maps are created by setInterstitialExtraParameterJson or
     * setRewardedExtraParameterJson. They are removed whole when the ad is created, when their
     * last key is cleared, or on destroy. A queued entry never holds a null value, because only
     * non-null decoded values are put.
     */
    internal val pendingRewardedExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())

    /**
     * Banner and MREC views live in two separate manager instances that differ only in the
     * constructor flag, so the same adUnitId used for a banner and for an MREC reaches different
     * managers.
     */
    private val bannerManager by lazy { JniAdViewManager(false) }
    private val mrecManager by lazy { JniAdViewManager(true) }

    /**
     * Decodes a JSON body for any `setXExtraParameterJson` and forwards the
     * decoded value to [callback]. A `null` body forwards `null`; invalid JSON
     * only logs a warning and does not invoke [callback]. Concrete decoder lives
     * in [ExtraParameterJson].
     */
    private fun applyExtraParameterJson(
        tag: String,
        key: String,
        json: String?,
        callback: (Any?) -> Unit,
    ) {
        if (json == null) {
            callback(null)
            return
        }
        when (val r = ExtraParameterJson.decode(json)) {
            is ExtraParameterJson.Result.Value -> callback(r.value)
            ExtraParameterJson.Result.Invalid -> logger.w("$tag: ignoring malformed JSON for key=$key")
        }
    }

    /**
     * Result reported by [arbiter] when `bidsJson` yields no bids or the SDK call throws.
     * Platform is `NONE`; no `bidId` is available.
     */
    private val NONE_ARBITER_RESULT: CloudXArbiterResult =
        object : CloudXArbiterResult {
            // One shared instance; every listener completed with the NONE result receives this
            // same object.
            override val bidId: String? = null
            override val id: String = ""
            override val platform: CloudXArbiterPlatform = CloudXArbiterPlatform.NONE
            override val extras: Map<String, String> = emptyMap()
        }

    @JvmStatic
    public fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        listener: CloudXInitializationListener,
    ) {
        // Returns immediately; the configuration is built and CloudX.initialize is called later on
        // the main thread, so isInitialized() called right after this method returns can still
        // report the state before initialization.
        scope.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")
            val builder = CloudXInitializationConfiguration.builder(appKey)
            // A null pluginVersion leaves the builder's own default in place rather than setting
            // anything.
            if (pluginVersion != null) {
                builder.setPluginVersion(pluginVersion)
            }
            val config = builder.build()
            CloudX.initialize(context, config, listener)
        }
    }

    @JvmStatic
    public fun setMinLogLevel(logLevelName: String) {
        scope.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")
            // Matches enum entry names ignoring case, so a name that differs from an entry only in
            // letter case still selects that entry.
            val level =
                CloudXLogLevel.entries.find { it.name.equals(logLevelName, ignoreCase = true) }
                    ?: run {
                        logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
                        // An unknown name is logged and the current minimum level stays unchanged;
                        // no error is returned to the caller.
                        return@launch
                    }
            CloudX.setMinLogLevel(level)
        }
    }

    /**
     * Runs synchronously on the caller's thread rather than through the scope, so the value goes
     * straight back to JNI.
     */
    @JvmStatic
    public fun getVersion(): String = CloudX.getVersion()

    /**
     * Reads the SDK flag at call time; an initialize call whose launched block has not run yet is
     * not reflected.
     */
    @JvmStatic
    public fun isInitialized(): Boolean = CloudX.isInitialized

    @JvmStatic
    public fun setAppKeyValue(
        key: String,
        value: String,
    ) {
        // Key and value are written to the log at info level and then passed on unchanged.
        scope.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    @JvmStatic
    public fun setUserKeyValue(
        key: String,
        value: String,
    ) {
        scope.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    @JvmStatic
    public fun setHashedUserId(hashedUserId: String) {
        scope.launch {
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    @JvmStatic
    public fun clearAllKeyValues() {
        scope.launch {
            logger.i("clearAllKeyValues()")
            CloudX.clearAllKeyValues()
        }
    }

    /**
     * Maps `state`: `-1` → `null`, `0` → `false`, `1` → `true`. Any other value logs an
     * error and maps to `null`.
     */
    internal fun toPrivacyFlag(
        methodName: String,
        state: Int,
    ): Boolean? =
        when (state) {
            -1 -> null
            0 -> false
            1 -> true
            else -> {
                // Example: state 2 logs this error and returns null, so setDoNotSellState(2) ends
                // up passing null to the SDK, exactly as state -1 does.
                logger.e("$methodName: Invalid privacy state: $state")
                null
            }
        }

    @JvmStatic
    public fun setDoNotSellState(state: Int) {
        // The tri-state flag is passed to the SDK as-is, `null` included.
        scope.launch {
            val doNotSell = toPrivacyFlag("setDoNotSellState", state)
            logger.i("setDoNotSell(doNotSell=$doNotSell)")
            CloudX.setDoNotSell(doNotSell)
        }
    }

    @JvmStatic
    public fun setHasUserConsentState(state: Int) {
        // Same tri-state handling as `setDoNotSellState`.
        scope.launch {
            val hasUserConsent = toPrivacyFlag("setHasUserConsentState", state)
            logger.i("setHasUserConsent(hasUserConsent=$hasUserConsent)")
            CloudX.setHasUserConsent(hasUserConsent)
        }
    }

    @JvmStatic
    public fun arbiter(
        bidsJson: String,
        listener: CloudXArbiterListener,
    ) {
        // An empty bid list never reaches the SDK; the listener gets the NONE result instead.
        scope.launch {
            logger.i("arbiter(bidsJson=$bidsJson)")
            // An empty list, whatever the parser's reason for producing it, takes the early branch
            // below.
            val bids = ArbiterBidJsonParser.parse(bidsJson)
            if (bids.isEmpty()) {
                logger.w("arbiter: no valid bids; returning NONE without SDK call")
                listener.onCompleted(NONE_ARBITER_RESULT)
                return@launch
            }
            // Only a throw from building the configuration or from CloudX.arbiter lands in the
            // catch; otherwise the listener is handed to the SDK and this bridge reports nothing
            // itself.
            try {
                CloudX.arbiter(
                    CloudXArbiterConfiguration.builder(bids).build(),
                    listener,
                )
            } catch (e: Throwable) {
                // A throwing SDK call still completes the listener with the NONE result.
                logger.e("arbiter: SDK call failed: ${e.message}")
                listener.onCompleted(NONE_ARBITER_RESULT)
            }
        }
    }

    @JvmStatic
    public fun createBanner(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("createBanner(adUnitId=$adUnitId, position=$position)")
            // The activity, position string and both listeners are passed through untouched; how
            // position is read is up to JniAdViewManager.
            bannerManager.createAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    public fun createMrec(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")
            mrecManager.createAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    public fun destroyBanner(adUnitId: String) {
        scope.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            // Only the banner manager is told, so an MREC with the same adUnitId is left alone.
            bannerManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    public fun destroyMrec(adUnitId: String) {
        scope.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            mrecManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    public fun setBannerPlacement(
        adUnitId: String,
        placement: String?,
    ) {
        scope.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            // A null placement is forwarded as null, not ignored.
            bannerManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    public fun setBannerCustomData(
        adUnitId: String,
        customData: String?,
    ) {
        scope.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    public fun setBannerExtraParameterJson(
        adUnitId: String,
        key: String,
        json: String?,
    ) {
        scope.launch {
            logger.i("setBannerExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Unlike the interstitial and rewarded setters, this keeps no queue here: a null json
            // is forwarded as a null value, and whatever happens for an adUnitId with no view yet
            // happens inside the manager.
            if (json == null) {
                bannerManager.setExtraParameter(adUnitId, key, null)
                return@launch
            }
            // A decoded value is forwarded as is; malformed JSON is only logged and the manager is
            // not called at all.
            when (val r = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    bannerManager.setExtraParameter(adUnitId, key, r.value)
                }
                ExtraParameterJson.Result.Invalid -> {
                    logger.w("setBannerExtraParameterJson: ignoring malformed JSON for key=$key")
                }
            }
        }
    }

    @JvmStatic
    public fun loadBanner(adUnitId: String) {
        scope.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            // This only queues work. createBanner is queued the same way, so calling it before
            // loadBanner from the same thread keeps that order on the main thread.
            bannerManager.load(adUnitId)
        }
    }

    @JvmStatic
    public fun showBanner(adUnitId: String) {
        scope.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }

    @JvmStatic
    public fun hideBanner(adUnitId: String) {
        scope.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }

    @JvmStatic
    public fun loadMrec(adUnitId: String) {
        scope.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            mrecManager.load(adUnitId)
        }
    }

    @JvmStatic
    public fun showMrec(adUnitId: String) {
        scope.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        }
    }

    @JvmStatic
    public fun hideMrec(adUnitId: String) {
        scope.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        }
    }

    @JvmStatic
    public fun stopBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            // Stop and start go only to the banner manager; the MREC manager has its own pair of
            // calls below.
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    public fun startBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    public fun stopMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    public fun startMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }

    private fun createAndStoreInterstitial(
        context: Context,
        adUnitId: String,
    ): CloudXInterstitialAd {
        // Called only from the getOrPut in loadInterstitial, on the main thread, when no ad is
        // tracked for adUnitId.
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")
        // The ad is created with the context passed to the first load; later loads for the same
        // adUnitId reuse this ad, and their context is not used.
        val ad = CloudX.createInterstitial(context, adUnitId)
        // Apply and drop the extra parameters queued for this adUnitId.
        pendingInterstitialExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            ad.setExtraParameter(key, value)
        }
        // getOrPut in loadInterstitial also stores the returned value, so both writes put the same
        // ad under adUnitId.
        interstitials[adUnitId] = ad
        return ad
    }

    @JvmStatic
    public fun loadInterstitial(
        context: Context,
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // Reuses the tracked ad for this adUnitId, creating it on first load.
        scope.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")
            // Example: loadInterstitial(ctx, "a", ...) with nothing tracked creates the ad,
            // applies queued parameters for "a" and stores it. A second load for "a" skips
            // creation and reloads the same ad.
            val ad = interstitials.getOrPut(adUnitId) { createAndStoreInterstitial(context, adUnitId) }
            // The listener properties are overwritten on every load, so they hold whatever the
            // latest load passed, not the first.
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    public fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placement: String?,
        customData: String?,
    ) {
        scope.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // Only the map is checked here; whether the tracked ad has finished loading is left to
            // ad.show. When nothing is tracked, this bridge calls no listener.
            val ad = interstitials[adUnitId]
            if (ad == null) {
                logger.w("showInterstitial failed: no tracked interstitial exists for adUnitId=$adUnitId. Ensure loadInterstitial completes successfully before calling showInterstitial.")
                return@launch
            }
            // placement and customData are supplied per show and are not stored by the bridge.
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    public fun isInterstitialReady(adUnitId: String): Boolean {
        // Returns `false` when no tracked interstitial exists.
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")
        // Runs synchronously on the caller's thread. A loadInterstitial still waiting in the scope
        // has not created the ad yet, so this returns false in that window.
        val ad = interstitials[adUnitId]
        if (ad == null) {
            logger.w("isInterstitialReady called but no tracked interstitial exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady()
    }

    @JvmStatic
    public fun destroyInterstitial(adUnitId: String) {
        scope.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")
            // Parameters queued for an ad that was never created are dropped too, so they do not
            // carry over to a later ad for this adUnitId.
            pendingInterstitialExtraParameters.remove(adUnitId)
            // Removing before destroy means a later loadInterstitial for this adUnitId creates a
            // fresh ad instead of reusing the destroyed one.
            val ad = interstitials.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyInterstitial called but no tracked interstitial exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    public fun destroyAllInterstitials() {
        scope.launch {
            logger.i("destroyAllInterstitials()")
            // Every tracked ad is destroyed before the map is emptied; pending parameters for ads
            // never created are discarded as well.
            interstitials.values.forEach(CloudXInterstitialAd::destroy)
            interstitials.clear()
            pendingInterstitialExtraParameters.clear()
        }
    }

    private fun createAndStoreRewarded(
        context: Context,
        adUnitId: String,
    ): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")
        val ad = CloudX.createRewarded(context, adUnitId)
        // Same rule as for interstitials: queued parameters are applied once, before the ad is
        // stored, and then the queue entry is gone.
        pendingRewardedExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
            ad.setExtraParameter(key, value)
        }
        rewardedAds[adUnitId] = ad
        return ad
    }

    @JvmStatic
    public fun loadRewarded(
        context: Context,
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        scope.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            // The context is used only when this call creates the ad; the listeners are reassigned
            // on every load.
            val ad = rewardedAds.getOrPut(adUnitId) { createAndStoreRewarded(context, adUnitId) }
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    public fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placement: String?,
        customData: String?,
    ) {
        scope.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            val ad = rewardedAds[adUnitId]
            if (ad == null) {
                logger.w("showRewarded failed: no tracked rewarded ad exists for adUnitId=$adUnitId. Ensure loadRewarded completes successfully before calling showRewarded.")
                return@launch
            }
            // Shown with the placement and customData of this call only; nothing from earlier show
            // calls is kept.
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    public fun isRewardedReady(adUnitId: String): Boolean {
        // Returns `false` when no tracked rewarded ad exists. Mirrors `isInterstitialReady`.
        logger.i("isRewardedReady(adUnitId=$adUnitId)")
        val ad = rewardedAds[adUnitId]
        if (ad == null) {
            logger.w("isRewardedReady called but no tracked rewarded ad exists for adUnitId: $adUnitId")
            return false
        }
        // Reflects only the ad's own readiness; a rewarded load still queued in the scope is not
        // seen.
        return ad.isAdReady()
    }

    @JvmStatic
    public fun destroyRewarded(adUnitId: String) {
        scope.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")
            // Pending parameters go first, so a later loadRewarded for this adUnitId starts with
            // an empty queue.
            pendingRewardedExtraParameters.remove(adUnitId)
            val ad = rewardedAds.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyRewarded called but no tracked rewarded ad exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    public fun destroyAllRewarded() {
        scope.launch {
            logger.i("destroyAllRewarded()")
            // Destroys every tracked rewarded ad, then empties both the ad map and the pending
            // queue.
            rewardedAds.values.forEach(CloudXRewardedAd::destroy)
            rewardedAds.clear()
            pendingRewardedExtraParameters.clear()
        }
    }

    @JvmStatic
    public fun setInterstitialExtraParameterJson(
        adUnitId: String,
        key: String,
        json: String?,
    ) {
        // If the ad is already tracked, the decoded value (or `null`) is set on it directly.
        // Otherwise non-null values are queued in `pendingInterstitialExtraParameters` and
        // `null` removes that one key from the queue, leaving sibling keys intact.
        scope.launch {
            logger.i("setInterstitialExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                // With json null the key is cleared: on a tracked ad by setting it to null,
                // otherwise by removing it from the queue.
                val tracked = interstitials[adUnitId]
                if (tracked != null) {
                    tracked.setExtraParameter(key, null)
                } else {
                    pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                    // Drops the adUnitId entry once its last key is gone, so no empty inner map is
                    // left behind; this also covers the case where nothing was queued.
                    if (pendingInterstitialExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingInterstitialExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }
            val decoded =
                when (val r = ExtraParameterJson.decode(json)) {
                    is ExtraParameterJson.Result.Value -> r.value
                    ExtraParameterJson.Result.Invalid -> {
                        // Malformed JSON ends the block here, leaving both the tracked ad and the
                        // queue unchanged.
                        logger.w("setInterstitialExtraParameterJson: ignoring malformed JSON for key=$key")
                        return@launch
                    }
                }
            val tracked = interstitials[adUnitId]
            when {
                tracked != null -> tracked.setExtraParameter(key, decoded)
                // Example: before any load, v1 for k1 and then v2 for k2 under adUnitId a queue
                // {a: {k1: v1, k2: v2}}. A later null for k1 leaves {a: {k2: v2}}, and the first
                // loadInterstitial for a applies k2 and removes the entry.
                decoded != null -> pendingInterstitialExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = decoded
                else -> {
                    // Pending `null` isn't a valid pending state; drop the key instead.
                    pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                    if (pendingInterstitialExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingInterstitialExtraParameters.remove(adUnitId)
                    }
                }
            }
        }
    }

    @JvmStatic
    public fun setRewardedExtraParameterJson(
        adUnitId: String,
        key: String,
        json: String?,
    ) {
        // See setInterstitialExtraParameterJson.
        scope.launch {
            logger.i("setRewardedExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            if (json == null) {
                // Same null handling as the interstitial setter, but against rewardedAds and its
                // own queue; the two queues never share entries.
                val tracked = rewardedAds[adUnitId]
                if (tracked != null) {
                    tracked.setExtraParameter(key, null)
                } else {
                    pendingRewardedExtraParameters[adUnitId]?.remove(key)
                    if (pendingRewardedExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingRewardedExtraParameters.remove(adUnitId)
                    }
                }
                return@launch
            }
            val decoded =
                when (val r = ExtraParameterJson.decode(json)) {
                    is ExtraParameterJson.Result.Value -> r.value
                    ExtraParameterJson.Result.Invalid -> {
                        logger.w("setRewardedExtraParameterJson: ignoring malformed JSON for key=$key")
                        return@launch
                    }
                }
            val tracked = rewardedAds[adUnitId]
            when {
                tracked != null -> tracked.setExtraParameter(key, decoded)
                // A value decoded after the ad exists goes straight to it; queued values only
                // reach an ad created by a later loadRewarded.
                decoded != null -> pendingRewardedExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = decoded
                else -> {
                    // Pending `null` isn't a valid pending state; drop the key instead.
                    pendingRewardedExtraParameters[adUnitId]?.remove(key)
                    if (pendingRewardedExtraParameters[adUnitId].isNullOrEmpty()) {
                        pendingRewardedExtraParameters.remove(adUnitId)
                    }
                }
            }
        }
    }

    @JvmStatic
    public fun setMrecCustomData(
        adUnitId: String,
        customData: String?,
    ) {
        // Mirrors setBannerCustomData.
        scope.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            // Goes to the MREC manager only; banner custom data for the same adUnitId is
            // unaffected.
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    public fun setMrecPlacement(
        adUnitId: String,
        placement: String?,
    ) {
        scope.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            // A null placement is forwarded as null, as for banners.
            mrecManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    public fun setMrecExtraParameterJson(
        adUnitId: String,
        key: String,
        json: String?,
    ) {
        scope.launch {
            logger.i("setMrecExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Same flow as setBannerExtraParameterJson but sent to the MREC manager: a null json
            // passes null, and malformed JSON is logged and dropped.
            if (json == null) {
                mrecManager.setExtraParameter(adUnitId, key, null)
                return@launch
            }
            when (val r = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value -> {
                    mrecManager.setExtraParameter(adUnitId, key, r.value)
                }
                ExtraParameterJson.Result.Invalid -> {
                    logger.w("setMrecExtraParameterJson: ignoring malformed JSON for key=$key")
                }
            }
        }
    }
}
