/*
 * Wraps a network's native ad adapter so that the SDK can load it with one suspending call and
 * watch its callbacks as flows. The adapter is built in the constructor with a listener that
 * records clicks, impressions and errors on the lifecycle tracker. The listener also re-emits each
 * callback as an event from a coroutine on the wrapper's scope. load() starts waiting for the
 * first loaded or error event, then asks the adapter to load. destroy() cancels the scope, which
 * stops later callbacks from emitting events.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class NativeAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeAdapterWrapper {

    /**
     * Computed once, at construction, from the auction and bid payloads, so later reads never
     * rebuild the map.
     */
    override val adValues: Map<String, String> =
        cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")

    /**
     * Has no replay or buffer, so emit suspends until every current collector takes the event, and
     * an event emitted with no collector is lost.
     */
    private val _event = MutableSharedFlow<NativeAdapterWrapperEvent>()
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<NativeAdapterWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Runs during construction, after the flows above are set up, so the listener never sees
     * uninitialised fields.
     */
    private val nativeAdapter = createNativeAdapter(createAdapterListener())

    // Adapter listener internal implementation
    private fun createAdapterListener(): CloudXNativeAdAdapterListener {
        return object : CloudXNativeAdAdapterListener {
            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData)
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Click)
                }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Closed)
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Error(error))
                    // Set only after the Error event has been delivered, so lastErrorEvent lags
                    // the event stream slightly.
                    _lastErrorEvent.value = error
                }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Expired)
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                adLifecycleTracker.trackImpression(placement, customData)
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Impression(extraInfo))
                }
            }

            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                scope.launch {
                    // Assigned before the event is emitted, so a collector that reacts to
                    // NativeAdLoaded can already read loadedNativeAd or getNativeAd().
                    loadedNativeAd = nativeAd
                    _event.emit(NativeAdapterWrapperEvent.NativeAdLoaded(nativeAd, extraInfo))
                }
            }
        }
    }

    override fun destroy() {
        // Cancelling first means callbacks fired while the adapter is being destroyed still reach
        // the tracker but emit no events.
        scope.cancel()
        nativeAdapter.destroy()
    }

    override fun getNativeAd() = loadedNativeAd

    override suspend fun load(): CXResult<Unit> {
        // The waiter is started before the adapter's load, so a loaded or error event that the
        // load triggers is not missed by the replay-less flow.
        val evtJob = scope.async {
            event.first { it is NativeAdapterWrapperEvent.NativeAdLoaded || it is NativeAdapterWrapperEvent.Error }
        }
        nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        val result = evtJob.await()
        // Any result other than Error can only be NativeAdLoaded, because of the filter on the
        // waiter, so it counts as success.
        return if (result is NativeAdapterWrapperEvent.Error) {
            result.error.toFailure()
        } else {
            Unit.toSuccess()
        }
    }
}
