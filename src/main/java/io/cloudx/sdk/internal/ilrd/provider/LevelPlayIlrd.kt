/*
 * Bridges LevelPlay impression-revenue callbacks into a flow of IlrdProviderEvent values.
 * subscribe first checks by reflection that the LevelPlay classes load, then registers one
 * listener. Each impression then launches a coroutine on scope that maps the data and emits it
 * into _events, which collectors read through events. unsubscribe removes that listener and clears
 * it, so a later subscribe registers a new one. Both report errors as CXResult.Failure rather than
 * throwing.
 */
package io.cloudx.sdk.internal.ilrd.provider

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd")
) : IlrdProvider {

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("LevelPlayIlrd")

        private fun String?.nullIfBlank(): String? =
            if (this == null || isBlank()) null else this

        private fun String.startsWithIgnoreCase(prefix: String): Boolean =
            startsWith(prefix, ignoreCase = true)

        /**
         * Matches on a case-insensitive prefix, so "Rewarded_Video" gives Rewarded and
         * "INTERSTITIAL" gives Interstitial. Any other text logs a warning and returns null.
         */
        internal fun String.toAdType(): AdType? = when {
            startsWithIgnoreCase("inter") -> AdType.Interstitial
            startsWithIgnoreCase("reward") -> AdType.Rewarded
            startsWithIgnoreCase("banner") -> AdType.Banner.Standard
            startsWithIgnoreCase("mrec") -> AdType.Banner.MREC
            startsWithIgnoreCase("native") -> AdType.Native
            else -> {
                logger.w("Unknown LevelPlay ad format: $this")
                null
            }
        }
    }

    override val platform = IlrdProvider.Platform.LevelPlay
    /**
     * lazy is needed because _events is declared below; an eager initializer would run before
     * _events is set and read it as null.
     */
    override val events by lazy { _events.asSharedFlow() }
    /**
     * With no replay or buffer, emit suspends until every current collector takes the event, and
     * an event emitted with no collectors is lost.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()

    private var _callback: LevelPlayImpressionDataListener? = null

    private fun createCallback() = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Once scope is cancelled, impressions are ignored rather than launched into a dead
            // scope.
            if (!scope.isActive) return

            // Mapping and the possibly suspending emit run on scope, not on the LevelPlay callback
            // thread.
            scope.launch {
                val event = impressionData.createModel()
                _events.emit(event)
            }
        }
    }

    // ------------------------------
    // Mapping Functions
    // ------------------------------

    private fun LevelPlayImpressionData.createModel(): IlrdProviderEvent {
        // Blank is normalised once so rawAdFormat and adFormat are null together.
        val adFormat = adFormat.nullIfBlank()
        // adUnitId falls back to the unit name when the id is blank, and networkPlacement prefers
        // instanceName over placement.
        return IlrdProviderEvent(
            jsonObjectCreatedAtMs = System.currentTimeMillis(),
            platform = platform.name,
            revenue = revenue,
            precision = precision.nullIfBlank(),
            countryCode = country.nullIfBlank(),
            networkName = adNetwork.nullIfBlank(),
            adUnitId = mediationAdUnitId.nullIfBlank() ?: mediationAdUnitName.nullIfBlank(),
            thirdPartyAdPlacementId = instanceId.nullIfBlank(),
            rawAdFormat = adFormat,
            adFormat = adFormat?.toAdType(),
            creativeId = creativeId.nullIfBlank(),
            networkPlacement = instanceName.nullIfBlank() ?: placement.nullIfBlank(),
            userSegment = segmentName.nullIfBlank(),
        )
    }

    // ------------------------------
    // Subscription Management
    // ------------------------------

    // Throws if the LevelPlay SDK classes are not on the classpath.
    private fun verifyClassesAvailable() {
        Class.forName("com.unity3d.mediation.LevelPlay")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionData")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionDataListener")
    }


    /**
     * Catching Throwable turns both ClassNotFoundException from the reflection check and any error
     * from LevelPlay into a Failure.
     */
    override fun subscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()

        // A repeat call does nothing, so the listener is never registered twice and events are not
        // duplicated.
        if (_callback == null) {
            val callback = createCallback()
            _callback = callback

            LevelPlay.addImpressionDataListener(callback)
        }
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()

        // Without an earlier subscribe there is nothing to remove, but the call still succeeds
        // once the classes load.
        _callback?.let { LevelPlay.removeImpressionDataListener(it) }
        _callback = null
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }
}
