/*
 * Wraps a network's rewarded adapter so that its listener callbacks become lifecycle tracking
 * calls and events on a shared flow, with emissions run inside the wrapper's own coroutine scope.
 * load starts collecting that flow, asks the adapter to load, then suspends until a Load or Error
 * event and turns it into a result. show stores the placement and custom data first, so later
 * click, impression and reward tracking can report them. destroy cancels the scope and then
 * destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class RewardedAdapterWrapperImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String, bidPayload: String, arbiterAuctionPayload: String? = null, arbiterBidPayload: String? = null,
    createRewardedAdapter: (listener: CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedAdapterWrapper {
    /**
     * Only show sets this. Callbacks that arrive before any show call track a null placement.
     */
    override var placement: String? = null
        private set

    override val adFormat = CloudXAdFormat.REWARDED

    override val adValues = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    private var customData: String? = null

    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")

    /**
     * With no replay, an event emitted while nothing is collecting is lost. This is why load
     * starts its collector before calling the adapter.
     */
    private val _event = MutableSharedFlow<RewardedAdapterWrapperEvent>(replay = 0)

    /**
     * Keeps the most recent error for readers that subscribe late. It is set only after the
     * matching Error event has been emitted.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedAdapterWrapperEvent> = _event

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * The listener is handed over at construction. Its callbacks read placement and customData
     * when they fire, not when the listener is built.
     */
    private val rewardedAdapter = createRewardedAdapter(
        createAdapterListener()
    )

    private fun createAdapterListener(): CloudXRewardedAdapterListener =
        object : CloudXRewardedAdapterListener {
            override fun onAdClicked(params: Bundle?) {
                // Tracking runs at once on the callback's thread, while the event emission is
                // deferred into the scope.
                adLifecycleTracker.trackClick(placement, customData)

                scope.launch { _event.emit(RewardedAdapterWrapperEvent.Click) }
            }

            override fun onAdDisplayed(params: Bundle?) {
                scope.launch { _event.emit(RewardedAdapterWrapperEvent.Show) }
            }

            override fun onAdError(error: CloudXError, params: Bundle?) {
                adLifecycleTracker.trackError(error)

                scope.launch {
                    _event.emit(RewardedAdapterWrapperEvent.Error(error))

                    _lastErrorEvent.value = error
                }
            }

            override fun onAdHidden(params: Bundle?) {
                scope.launch { _event.emit(RewardedAdapterWrapperEvent.Hide) }
            }

            override fun onAdImpression(params: Bundle?) {
                adLifecycleTracker.trackImpression(placement, customData)

                scope.launch { _event.emit(RewardedAdapterWrapperEvent.Impression) }
            }

            override fun onAdLoaded(params: Bundle?) {
                scope.launch { _event.emit(RewardedAdapterWrapperEvent.Load) }
            }

            override fun onUserRewarded(reward: CloudXReward, params: Bundle?) {
                adLifecycleTracker.trackReward(reward, placement, customData)

                scope.launch { _event.emit(RewardedAdapterWrapperEvent.Reward(reward)) }
            }
        }

    override fun destroy() {
        // Cancelling first drops any pending emissions and ends a suspended load before the
        // adapter is torn down.
        scope.cancel()
        rewardedAdapter.destroy()
    }

    override fun isAdReady(): Boolean = rewardedAdapter.isAdReady()

    override suspend fun load(): CXResult<Unit> {
        // The collector is created before the adapter's load call because the flow does not replay
        // events.
        val evtJob = scope.async {
            // Only the first Load or Error ends the wait. Click, Show and other events arriving in
            // between are skipped.
            event.first { it is RewardedAdapterWrapperEvent.Load || it is RewardedAdapterWrapperEvent.Error }
        }

        rewardedAdapter.load(AdapterParamsFactory.createLoadParams())

        // An Error becomes a failure carrying the adapter's error. A Load becomes a Unit success.
        return when (val evt = evtJob.await()) { // do not wrap in try/catch, this job is cancelled on destroy.
            is RewardedAdapterWrapperEvent.Error -> evt.error.toFailure()
            else -> Unit.toSuccess()
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Both values are stored before the adapter shows, so callbacks fired during showing
        // already see them. They stay in place until the next show call.
        this.placement = placement
        this.customData = customData

        rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
    }
}
