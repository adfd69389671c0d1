/*
 * Drives SDK start-up, interstitial loads and the arbiter through the public CloudX API and
 * JniBridge, against a local ad server that each test instance starts fresh. Tests set the
 * server's per-endpoint status codes and read the requests it recorded. Each test initializes with
 * an app key chosen for the server behaviour it needs. It then checks both what the app sees and
 * the HTTP requests that reached the server.
 */
package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.jni_bridge.JniBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Config fetch and cache, auction and ad loading, and the arbiter, through [CloudX] and
 * [JniBridge] against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner::class)
class AuctionTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = startStandInServer()
    /**
     * Every interstitial made by load() goes here, so stop() can destroy it before the SDK and
     * server shut down.
     */
    private val ads = mutableListOf<CloudXInterstitialAd>()

    @After
    fun stop() {
        ads.forEach { it.destroy() }
        stopSdkAndServer(server)
    }

    /** Loads an interstitial of [unit]; returns the loaded ad or the load failure. */
    private fun load(unit: String): Pair<CloudXAd?, CloudXError?> {
        // Stays null until a load callback fires; awaitMain returns as soon as either onAdLoaded
        // or onAdLoadFailed has set it.
        var result: Pair<CloudXAd?, CloudXError?>? = null
        val ad = CloudX.createInterstitial(context, unit).also { ads += it }
        ad.listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) {
                result = ad to null
            }

            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
                result = null to error
            }

            override fun onAdClicked(ad: CloudXAd) = Unit
            override fun onAdDisplayed(ad: CloudXAd) = Unit
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = Unit
            override fun onAdHidden(ad: CloudXAd) = Unit
        }
        // The listener is set before load(), so no callback can arrive unheard.
        ad.load()
        awaitMain { result != null }
        return result!!
    }

    /**
     * Same wait-for-callback pattern as load(): the result passed to the callback is returned once
     * awaitMain sees it set.
     */
    private fun arbiter(configuration: CloudXArbiterConfiguration): CloudXArbiterResult {
        var result: CloudXArbiterResult? = null
        CloudX.arbiter(configuration) { result = it }
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun configIsFetchedForTheAppKeyAndCachedForTheNextStart() {
        assertNull(initializeSdk("cache-app"))
        // The first start sends exactly one config request, authorized with the app key as a
        // bearer token.
        assertEquals("Bearer cache-app", server.received("/config").single().headers["authorization"])

        // With the config endpoint down, a second start with the same key runs from the cache
        // and refreshes it in the background; another key has no cache and fails.
        CloudX.deinitialize()
        server.setStatus("/config", 500)
        assertNull(initializeSdk("cache-app"))
        assertTrue(CloudX.isInitialized)
        // The cached start returns before the background refresh, so the second config request is
        // awaited rather than asserted at once.
        awaitMain { server.received("/config").size == 2 }
        assertEquals("Bearer cache-app", server.received("/config")[1].headers["authorization"])
        CloudX.deinitialize()
        // The 500 status is still set, and this key has no cache, so the start fails with the
        // server error code.
        assertEquals(CloudXErrorCode.NETWORK_SERVER_ERROR, initializeSdk("other-app")?.code)
    }

    @Test
    fun malformedAndDisabledConfigsFailWithTheirCodes() {
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, initializeSdk("malformed-app")?.code)
        assertEquals(CloudXErrorCode.SDK_DISABLED, initializeSdk("disabled-app")?.code)
    }

    @Test
    fun auctionWonLoadsTheBidThroughItsNetworkAdapter() {
        assertNull(initializeSdk("auction-app"))
        val (ad, error) = load("interstitial-network")
        assertNull(error)
        assertTrue(ad!!.networkName.equals("mintegral", ignoreCase = true))
        assertEquals("interstitial-network", ad.networkPlacement)
        // Revenue is a double, so it is compared within 1e-9.
        assertEquals(0.018, ad.revenue, 1e-9)
        assertTrue(ads.single().isAdReady())
        val request = JSONObject(server.bidRequests().single().body)
        assertEquals("interstitial-network", request.getJSONObject("load").getString("adUnitId"))
        // Load-success telemetry can arrive after the load callback, so the test waits for it.
        awaitMain { server.received("/telemetry/loadSuccess").isNotEmpty() }
    }

    @Test
    fun auctionWithoutBidOrFailingFailsTheLoadAndUnknownUnitNeverReachesTheAuction() {
        assertNull(initializeSdk("auction-app"))
        server.setStatus("/auction", 204)
        assertEquals(CloudXErrorCode.NO_FILL, load("interstitial-network").second?.code)

        // A server error is retried only as often as the ad unit's bidRequestMaxRetries (0) says.
        server.clearReceived()
        server.setStatus("/auction", 500)
        assertEquals(CloudXErrorCode.NETWORK_SERVER_ERROR, load("interstitial-network").second?.code)
        // clearReceived limits the count to the failing load's bid requests; exactly one means no
        // retry was made.
        assertEquals(1, server.bidRequests().size)

        server.clearReceived()
        assertEquals(CloudXErrorCode.INVALID_AD_UNIT, load("no-such-unit").second?.code)
        // The unknown unit fails before any bid request is sent.
        assertTrue(server.bidRequests().isEmpty())
    }

    @Test
    fun bidThatFailsToLoadIsReportedLostAndTheNextBidLoads() {
        assertNull(initializeSdk("auction-app"))
        val (ad, error) = load("interstitial-fallback")
        assertNull(error)
        // 0.020 is the revenue of the bid that did load, not of the one that failed.
        assertEquals(0.020, ad!!.revenue, 1e-9)
        awaitMain { server.received("/telemetry/loss").isNotEmpty() }
        val loss = JSONArray(server.received("/telemetry/loss").single().body).getJSONObject(0)
        // The loss report carries a different bid payload from the winning ad's, so it describes
        // the bid that failed to load.
        assertNotEquals(ad.adValues["bid_payload"], loss.getString("bidTelemetryPayload"))
    }

    @Test
    fun arbiterEndpointPicksTheWinnerAndFailureOrAbsenceFallsBackToHighestPlaintextBid() {
        assertNull(initializeSdk("arbiter-app"))
        // The CloudX side bids with an ad that really loaded; the LevelPlay bid offers 0.05 with
        // BID precision and one extra.
        val cloudX = CloudXArbiterBid.cloudX(load("interstitial-network").first!!)
        val levelPlay = CloudXArbiterBid.levelPlay("ironSource", 0.05, "BID", mapOf("from" to "lp"))
        val config = CloudXArbiterConfiguration.builder(cloudX, levelPlay).build()

        val won = arbiter(config)
        assertEquals(CloudXArbiterPlatform.LEVELPLAY, won.platform)
        assertEquals(levelPlay.id, won.bidId)
        // Platform, bid id and the rule in extras all come from the arbiter endpoint's answer.
        assertEquals("highest_revenue_per_impression", won.extras["rule"])
        val sent = JSONObject(server.received("/arbiter").single().body).getJSONArray("bids")
        // The bids sent to the endpoint carry an arbiterBidPayload, checked here only by its
        // prefix.
        assertTrue(sent.getJSONObject(0).getString("arbiterBidPayload").startsWith("arbiter-bid-"))

        // The engine's bids through the bridge, with the arbiter endpoint failing.
        server.setStatus("/arbiter", 500)
        var bridged: CloudXArbiterResult? = null
        // The engine hands its bids over as a JSON array string, and the result comes back through
        // the callback.
        JniBridge.arbiter(
            """[{"platform":"PUBMATIC","price":3.0,"extras":{"from":"pm"}},
               {"platform":"LEVELPLAY","networkName":"n","revenue":0.002,"precision":"BID"}]""",
        ) { bridged = it }
        awaitMain { bridged != null }
        // With the endpoint failing, the highest plaintext bid wins: PUBMATIC's 3.0 over
        // LEVELPLAY's 0.002. Its extras come back unchanged.
        assertEquals(CloudXArbiterPlatform.PUBMATIC, bridged!!.platform)
        assertEquals(mapOf("from" to "pm"), bridged!!.extras)
        // Two requests: the failing call still reached the endpoint once.
        assertEquals(2, server.received("/arbiter").size)

        // Without an initialized SDK there is no arbiter endpoint.
        CloudX.deinitialize()
        // Fallback without any request: LevelPlay's 0.05 beats the CloudX ad's 0.018, so
        // LevelPlay's extras return and the count stays 2.
        assertEquals(mapOf("from" to "lp"), arbiter(config).extras)
        assertEquals(2, server.received("/arbiter").size)
    }
}
