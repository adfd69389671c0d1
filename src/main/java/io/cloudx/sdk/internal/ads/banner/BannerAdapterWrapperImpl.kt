/*
 * Wraps one network banner adapter and turns its listener callbacks into events on a shared flow,
 * passing clicks, impressions and errors to the lifecycle tracker along the way. The adapter is
 * built at construction with a listener whose callbacks emit from a main-thread scope. load()
 * starts waiting on that flow before asking the adapter to load, and finishes on the first Load or
 * Error event. destroy() cancels the scope, destroys the adapter and removes any view that was
 * added to the container.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.tryExtractIlrdRevenueUsd
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class BannerAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    internal val adViewContainer: CXAdViewContainer,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : BannerAdapterWrapper {

    /**
     * Volatile because the main-scope load callback writes it and destroy() reads and clears it,
     * possibly from another thread.
     */
    @Volatile
    internal var loadedView: View? = null

    override val adValues: Map<String, String> = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    private val logger = CXLogger.forComponent("BannerAdapterWrapper")

    private val scope = ThreadUtils.createMainScope("BannerAdapterWrapper")

    /**
     * A replay of 4 lets collectors that subscribe late, such as the one in load(), still receive
     * up to the four most recent events.
     */
    internal val _event = MutableSharedFlow<BannerAdapterWrapperEvent>(replay = 4)
    /**
     * Holds only the latest adapter error, and unlike the event flow it can be read at any time
     * without collecting.
     */
    internal val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val event = _event.asSharedFlow()
    override val lastErrorEvent = _lastErrorEvent
        .asStateFlow()

    private fun createAdapterListener(): CloudXAdViewAdapterListener {
        return object : CloudXAdViewAdapterListener {

            override fun onAdClicked(params: Bundle?) {
                adLifecycleTracker.trackClick(placement = placement, placementId = customData)
                scope.launch {
                    _event.emit(BannerAdapterWrapperEvent.Click)
                }
            }

            override fun onAdCollapsed(params: Bundle?) {
                scope.launch {
                    _event.emit(BannerAdapterWrapperEvent.Collapsed)
                }
            }

            override fun onAdDisplayed(params: Bundle?) {
                scope.launch {
                    _event.emit(BannerAdapterWrapperEvent.Show)
                }
            }

            /**
             * Tracking happens at once, while the event emit and the lastErrorEvent update run
             * later on the main scope, in that order.
             */
            override fun onAdError(error: CloudXError, params: Bundle?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(BannerAdapterWrapperEvent.Error(error))
                    _lastErrorEvent.value = error
                }
            }

            override fun onAdExpanded(params: Bundle?) {
                scope.launch {
                    _event.emit(BannerAdapterWrapperEvent.Expanded)
                }
            }

            override fun onAdHidden(params: Bundle?) {
                scope.launch {
                    _event.emit(BannerAdapterWrapperEvent.Hide)
                }
            }

            override fun onAdImpression(params: Bundle?) {
                // With a null bundle the revenue passed to the tracker is null.
                val ilrdRevenue: Double? = params?.extractIlrdRevenue()
                adLifecycleTracker.trackImpression(placement, customData, ilrdRevenue)
                scope.launch {
                    _event.emit(BannerAdapterWrapperEvent.Impression)
                }
            }

            override fun onAdLoaded(view: View, params: Bundle?) {
                scope.launch {
                    // Only the first loaded view is added to the container. Later Load callbacks
                    // still emit Load but keep the first view.
                    if (loadedView == null) {
                        adViewContainer.onAdd(view)
                        loadedView = view
                    }
                    _event.emit(BannerAdapterWrapperEvent.Load)
                }

            }

        }

    }

    private fun Bundle.extractIlrdRevenue() = tryExtractIlrdRevenueUsd(logger)

    /**
     * Declared after scope and _event so that both are already initialized if the adapter calls
     * back during creation.
     */
    private val bannerAdapter: CloudXAdViewAdapter = createBannerAdapter(createAdapterListener())

    /**
     * Cancelling the scope first drops any callback emits that are still pending.
     */
    override fun destroy() {
        scope.cancel()
        bannerAdapter.destroy()

        // The view is read into a local and the field is cleared, so the later removal uses the
        // local copy and a repeated destroy() finds null.
        val loadedView = loadedView
        this.loadedView = null

        if (loadedView != null) {
            ThreadUtils.runOnMain {
                adViewContainer.onRemove(loadedView)
            }
        }
    }

    /**
     * Returns success on a Load event and failure carrying the adapter's error on an Error event.
     * If the scope is cancelled first, await() throws CancellationException.
     */
    override suspend fun load(): CXResult<Unit> {
        // Wait for the first Load or Error event that follows the load request.
        val evtJob = scope.async {
            event.first { it is BannerAdapterWrapperEvent.Load || it is BannerAdapterWrapperEvent.Error }
        }
        // The load request comes after the collector is started, so events caused by this request
        // are not missed.
        bannerAdapter.load(AdapterParamsFactory.createLoadParams())
        val result = evtJob.await()
        return when (result) {
            is BannerAdapterWrapperEvent.Error -> result.error.toFailure()
            else -> Unit.toSuccess()
        }
    }

}
