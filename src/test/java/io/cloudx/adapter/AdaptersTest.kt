/*
 * Robolectric tests of the Meta and Mintegral adapters, run with the SDK initialized against the
 * server from startStandInServer. Each test gets its own server and SDK: the server starts when
 * the test instance is built, @Before initializes the SDK, and @After destroys every ad the
 * helpers registered before stopping SDK and server. The load and showAndClose helpers use
 * awaitMain to block on the main looper until the expected listener events arrive, so assertions
 * see callbacks in the order they fired. The last test skips CloudX and builds adapters from the
 * SDK's factory lookup, listening through a dynamic proxy.
 */
package io.cloudx.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.ads.AudienceNetworkAds
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import io.cloudx.adapter.mintegral.isMintegralSdkInitialized
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.awaitMain
import io.cloudx.sdk.bidRequests
import io.cloudx.sdk.initializeSdk
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterFactoryResolver
import io.cloudx.sdk.startStandInServer
import io.cloudx.sdk.stopSdkAndServer
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Meta and Mintegral adapters, found by the SDK by class name from the stand-in server's
 * config (its bidders name both networks) and driven through [CloudX] down to the networks'
 * stand-in SDKs.
 */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = startStandInServer()
    private val ads = mutableListOf<CloudXDestroyable>()

    /**
     * initializeSdk returns null on success; anything else is the failure and fails every test in
     * the file.
     */
    @Before
    fun initialize() = assertNull(initializeSdk("adapters-app"))

    @After
    fun stop() {
        // Ads are destroyed while the SDK still runs, and only then are SDK and server stopped.
        ads.forEach { it.destroy() }
        stopSdkAndServer(server)
    }

    /** Records an interstitial's events in order. */
    private class Events : CloudXInterstitialListener {
        /**
         * Each entry names one callback, in arrival order; failures carry their error code so
         * assertions can tell failures apart.
         */
        val all = mutableListOf<String>()
        /**
         * The last loaded ad, from which the tests read the network name.
         */
        var ad: CloudXAd? = null
        override fun onAdLoaded(ad: CloudXAd) {
            this.ad = ad
            all += "loaded"
        }

        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
            all += "failed ${error.code}"
        }

        override fun onAdDisplayed(ad: CloudXAd) {
            all += "displayed"
        }

        override fun onAdHidden(ad: CloudXAd) {
            all += "hidden"
        }

        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) {
            all += "display failed ${error.code}"
        }

        override fun onAdClicked(ad: CloudXAd) = Unit
    }

    /** Loads [ad] and returns its events. */
    @Suppress("UNCHECKED_CAST")
    private fun <L : CloudXFullscreenAdListener> load(ad: CloudXFullscreenAd<L>): Events {
        // The ad is registered before loading, so it is cleaned up even if the assertion below
        // fails.
        ads += ad
        val events = Events()
        // Events implements only CloudXInterstitialListener, so the cast holds for the
        // interstitials this file loads.
        ad.listener = events as L
        ad.load()
        // The wait ends at the first event of any kind; the next line then requires that it was
        // exactly one "loaded".
        awaitMain { events.all.isNotEmpty() }
        assertEquals(listOf("loaded"), events.all)
        return events
    }

    /** Shows [ad] and closes it on screen with [close], as the user would. */
    private fun showAndClose(ad: CloudXFullscreenAd<*>, events: Events, close: () -> Boolean) {
        // Each show gets a freshly set-up activity.
        ad.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        awaitMain { "displayed" in events.all }
        // close returns true only when it closed an ad that was on screen.
        assertTrue(close())
        awaitMain { "hidden" in events.all }
    }

    @Test
    fun configuredNetworksAreInitializedAndSignalTheBidRequest() {
        // Both networks are already initialized by the time @Before returns.
        assertTrue(AudienceNetworkAds.isInitialized(context))
        assertTrue(isMintegralSdkInitialized())
        // Only an adapter the SDK marked ready after its initializer is asked for its signals.
        load(CloudX.createInterstitial(context, "interstitial-network"))
        // single() also checks that the one load made exactly one bid request.
        val signals = JSONObject(server.bidRequests().single().body)
            .getJSONObject("load").getJSONObject("bidderSignals")
        // These values come from the network SDKs' token and buyer-uid calls and reach the request
        // unchanged under each network's key.
        assertEquals("stand-in-meta-bidder-token", signals.getJSONObject("meta").getString("bidder_token"))
        assertEquals("stand-in-mintegral-buyer-uid", signals.getJSONObject("mintegral").getString("buyeruid"))
    }

    @Test
    fun mintegralInterstitialLoadsAndShowsWhileAnotherOfItsAdUnitIsLoaded() {
        val ad = CloudX.createInterstitial(context, "interstitial-network")
        val events = load(ad)
        // A second ad of the same ad unit shares Mintegral's handler; the ad shown still hears its show.
        val other = load(CloudX.createInterstitial(context, "interstitial-network"))
        showAndClose(ad, events) { MBBidNewInterstitialHandler.closeShownAd() }
        assertEquals("mintegral", events.ad!!.networkName.lowercase())
        assertEquals(listOf("loaded", "displayed", "hidden"), events.all)
        // The second ad hears nothing of the first ad's show or close.
        assertEquals(listOf("loaded"), other.all)
    }

    @Test
    fun loadWithoutPlacementIdFailsWithInvalidServerExtras() {
        // The stand-in server always sends a placement id, so the adapters come straight from the
        // SDK's own lookup, as its ad managers get them.
        val factories = AdapterFactoryResolver().resolveAdapterFactories(
            setOf(AdNetwork.Meta, AdNetwork.Mintegral), CXSdk.instance.sdkContext!!.metricsTelemetryTracker,
        ).requireSuccess()
        val errors = mutableListOf<CloudXErrorCode>()
        // The proxy implements any listener interface and records only onAdError codes; hashCode,
        // equals and toString get answers because a proxy that returned null for them would fail
        // when used as an object, and every other method returns null.
        fun <T> listener(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "onAdError" -> errors += (args[0] as CloudXError).code
                "hashCode" -> return@newProxyInstance 0
                "equals" -> return@newProxyInstance false
                "toString" -> return@newProxyInstance type.simpleName
            }
            null
        })
        // An empty Bundle carries no placement id, the case the server never sends.
        val noExtras = Bundle()
        val reward = object : CloudXReward {
            override val amount = 1
            override val label = "coins"
        }
        // One load-params object serves all three adapters.
        val load = AdapterParamsFactory.createLoadParams()
        factories.nativeAds.getValue(AdNetwork.Meta).create(AdapterParamsFactory.createNativeParams(
            context, "u", "bid", noExtras, emptyMap(), listener(CloudXNativeAdAdapterListener::class.java), "t",
        )).load(load)
        factories.rewardedAds.getValue(AdNetwork.Meta).create(AdapterParamsFactory.createRewardedParams(
            context, "u", "bid", noExtras, emptyMap(), reward, listener(CloudXRewardedAdapterListener::class.java), "t",
        )).load(load)
        factories.interstitials.getValue(AdNetwork.Mintegral).create(AdapterParamsFactory.createInterstitialParams(
            context, "u", "bid", noExtras, emptyMap(), listener(CloudXInterstitialAdapterListener::class.java), "t",
        )).load(load)
        // Native and rewarded from Meta and the interstitial from Mintegral each report the same
        // code once, in the order they were loaded.
        assertEquals(List(3) { CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS }, errors)
    }
}
