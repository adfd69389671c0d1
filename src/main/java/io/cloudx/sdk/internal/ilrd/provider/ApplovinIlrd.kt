/*
 * Turns AppLovin communicator messages on the revenue topic into IlrdProviderEvent values and
 * re-emits them on a shared flow. subscribe registers one communicator subscriber, identified by
 * the account name, and does nothing more while one is held. unsubscribe removes that subscriber
 * and clears the reference, so a later subscribe registers again. The message data is read in the
 * callback, then mapped and emitted inside a coroutine on the given scope, so the callback does
 * not wait for collectors. Both calls first look up the AppLovin class, so a missing AppLovin SDK
 * comes back as a Failure result rather than a crash.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import io.cloudx.sdk.internal.AdType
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

/**
 * Reads AppLovin MAX impression-level revenue from the AppLovin communicator's revenue topic, the
 * same way [LevelPlayIlrd] reads LevelPlay's impression listener.
 */
internal class ApplovinIlrd(
    private val context: Context,
    private val accountName: String,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd"),
) : IlrdProvider {

    override val platform = IlrdProvider.Platform.AppLovin
    /**
     * With no replay or buffer, emit suspends until current collectors take the event, and an
     * event emitted while nobody collects is dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    override val events = _events.asSharedFlow()

    /**
     * Set by subscribe and cleared by unsubscribe; while it is set, subscribe does not register
     * again.
     */
    private var subscriber: AppLovinCommunicatorSubscriber? = null

    private fun createSubscriber() = object : AppLovinCommunicatorSubscriber {
        // The communicator tells its subscribers apart by this id.
        override fun getCommunicatorId(): String = accountName

        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Messages on other topics are ignored, as are any that arrive after the scope is no
            // longer active.
            if (message.topic != TOPIC || !scope.isActive) return
            val data = message.messageData
            scope.launch { _events.emit(data.createModel()) }
        }
    }

    @Suppress("DEPRECATION")
    private fun Bundle.createModel(): IlrdProviderEvent {
        // Blank strings become null here and in the other string fields, so the event never
        // carries an empty value.
        val adFormat = getString("ad_format")?.takeIf { it.isNotBlank() }
        return IlrdProviderEvent(
            jsonObjectCreatedAtMs = System.currentTimeMillis(),
            platform = platform.name,
            // The revenue may arrive as a number or as its string form.
            revenue = get("revenue")?.toString()?.toDoubleOrNull(),
            precision = null,
            countryCode = getString("country_code")?.takeIf { it.isNotBlank() },
            networkName = getString("network_name")?.takeIf { it.isNotBlank() },
            adUnitId = getString("max_ad_unit_id")?.takeIf { it.isNotBlank() },
            thirdPartyAdPlacementId = getString("third_party_ad_placement_id")?.takeIf { it.isNotBlank() },
            rawAdFormat = adFormat,
            adFormat = adFormat?.toAdType(),
            creativeId = null,
            networkPlacement = null,
            userSegment = getString("user_segment")?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Matching ignores case, so "inter" and "INTER" both give Interstitial; an unknown format
     * leaves adFormat null while rawAdFormat keeps the string.
     */
    private fun String.toAdType(): AdType? = when (uppercase()) {
        "BANNER" -> AdType.Banner.Standard
        "MREC" -> AdType.Banner.MREC
        "INTER" -> AdType.Interstitial
        "REWARDED" -> AdType.Rewarded
        "NATIVE" -> AdType.Native
        else -> null
    }

    override fun subscribe(): CXResult<Unit> = try {
        // A missing AppLovin SDK surfaces here as a Failure result.
        Class.forName("com.applovin.communicator.AppLovinCommunicator")
        // Repeated calls return Success without touching the communicator again.
        if (subscriber == null) {
            val s = createSubscriber()
            subscriber = s
            AppLovinCommunicator.getInstance(context).subscribe(s, TOPIC)
        }
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        Class.forName("com.applovin.communicator.AppLovinCommunicator")
        // With no subscriber held, this only resets the field and reports Success.
        subscriber?.let { AppLovinCommunicator.getInstance(context).unsubscribe(it, TOPIC) }
        subscriber = null
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    companion object {
        private const val TOPIC = "max_revenue_events"
    }
}
