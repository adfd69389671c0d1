/*
 * Wraps one network's interstitial adapter so callers can await a load and observe its lifecycle
 * as a flow. The adapter is built with a listener whose callbacks re-emit each callback as an
 * event on a shared flow through a coroutine scope; clicks, impressions and errors are also
 * reported to the lifecycle tracker. `load` suspends until a Load or Error event arrives. `show`
 * records the placement and custom data that later click and impression reports carry. `destroy`
 * cancels the scope before releasing the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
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

internal class InterstitialAdapterWrapperImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createInterstitialAdapter: (listener: CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter
) : InterstitialAdapterWrapper {

    override val adFormat: CloudXAdFormat = CloudXAdFormat.INTERSTITIAL
    override val adValues = cloudXAdValues(
        auctionPayload,
        bidPayload,
        arbiterAuctionPayload,
        arbiterBidPayload
    )

    /**
     * Set only by `show`, so clicks or impressions reported before any `show` carry null here and
     * in `placement`.
     */
    private var customData: String? = null

    override var placement: String? = null; private set

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")

    /**
     * No replay and no buffer, so an event emitted while nothing collects is dropped, and emit
     * suspends until current collectors take it.
     */
    private val _event = MutableSharedFlow<InterstitialAdapterWrapperEvent>()
    /**
     * Keeps the most recent error for late readers; nothing here resets it to null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<InterstitialAdapterWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Scope and flows are declared above this line, so they are already set if the adapter calls
     * the listener while it is being created.
     */
    private val interstitialAdapter = createInterstitialAdapter(createAdapterListener())

    override fun isAdReady() = interstitialAdapter.isAdReady()

    override suspend fun load(): CXResult<Unit> {
        // Subscribe before starting the load so the resulting Load/Error event is not missed.
        val evtJob = scope.async {
            event.first {
                it is InterstitialAdapterWrapperEvent.Load
                        || it is InterstitialAdapterWrapperEvent.Error
            }
        }
        interstitialAdapter.load(AdapterParamsFactory.createLoadParams())
        // Cancelling the scope through `destroy` cancels this job, so a pending `load` ends with a
        // cancellation exception instead of a result.
        val evt = evtJob.await()
        // An Error event becomes a failure carrying that error; a Load event becomes success.
        return if (evt is InterstitialAdapterWrapperEvent.Error) evt.error.toFailure() else Unit.toSuccess()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the adapter shows, so click and impression callbacks during the display
        // report this placement.
        this.placement = placement
        this.customData = customData
        interstitialAdapter.show(AdapterParamsFactory.createShowParams(activity))
    }

    override fun destroy() {
        // Cancelling first stops pending emits, and events from callbacks after this point are
        // never emitted.
        scope.cancel()
        interstitialAdapter.destroy()
    }

    private fun createAdapterListener() = object : CloudXInterstitialAdapterListener {

        override fun onAdLoaded(bundle: Bundle?) {
            scope.launch {
                _event.emit(InterstitialAdapterWrapperEvent.Load)
            }
        }

        override fun onAdDisplayed(bundle: Bundle?) {
            scope.launch {
                _event.emit(InterstitialAdapterWrapperEvent.Show)
            }
        }

        override fun onAdHidden(bundle: Bundle?) {
            scope.launch {
                _event.emit(InterstitialAdapterWrapperEvent.Hide)
            }
        }

        override fun onAdClicked(bundle: Bundle?) {
            // Tracking runs at once on the callback's thread, while the event emission is deferred
            // to the scope.
            adLifecycleTracker.trackClick(placement, customData)
            scope.launch {
                _event.emit(InterstitialAdapterWrapperEvent.Click)
            }
        }

        override fun onAdError(error: CloudXError, bundle: Bundle?) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(InterstitialAdapterWrapperEvent.Error(error))
                // Updated after the emit, so flow collectors see the Error event before this value
                // changes.
                _lastErrorEvent.value = error
            }
        }

        override fun onAdImpression(bundle: Bundle?) {
            adLifecycleTracker.trackImpression(placement, customData)
            scope.launch {
                _event.emit(InterstitialAdapterWrapperEvent.Impression)
            }
        }
    }
}
