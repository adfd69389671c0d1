/*
 * Checks impression-level revenue and Nefta sessions. LevelPlay impressions and AppLovin revenue
 * messages published here must reach the server's adRevenue telemetry. IlrdService must forward
 * each impression once, however often it is subscribed. The Nefta service must open a session at
 * start-up, carry its ids in bid requests and start a new one only after the timeout. Each test
 * gets its own server built from a temporary ad-unit file. The teardown destroys loaded ads, stops
 * the SDK and server, and returns the shared process lifecycle to stopped.
 */
package io.cloudx.sdk

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.nefta.SESSION_TIMEOUT_MS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInAdServer

/**
 * Impression-level revenue from the LevelPlay and AppLovin stand-ins, and Nefta sessions, through
 * [CloudX] against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner::class)
class IlrdNeftaTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * lateinit because the server can only be built in startServer, after its ad-unit file is
     * written.
     */
    private lateinit var server: StandInAdServer
    private val ads = mutableListOf<CloudXInterstitialAd>()

    /** The process lifecycle Nefta sessions follow; no activity moves it under Robolectric. */
    private val appLifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Before
    fun startServer() {
        // The stand-in's ad units plus one whose only bid fails to load: a no-fill with a payload.
        val units = Files.createTempFile("ad-units", ".txt").also { it.toFile().deleteOnExit() }
        // Copies every default ad-unit line and appends one more, so the usual units stay
        // available.
        Files.write(units, Files.readAllLines(StandInAdServer.DEFAULT_DATA_FILE) + "interstitial-nofill INTERSTITIAL broken:30.0")
        server = startStandInServer(units)
    }

    @After
    fun stop() {
        ads.forEach { it.destroy() }
        stopSdkAndServer(server)
        // ProcessLifecycleOwner is one per process, so a test that started it would leave it
        // started for the next test. ON_STOP is sent only when the state is at least STARTED.
        if (appLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            appLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }

    /**
     * Publishes through [publish] (again every ~0.4 s: the tracker subscribes in the background
     * after initialization) until an ad revenue event of [platform] reaches the server; returns it.
     */
    private fun publishUntilSent(platform: String, publish: () -> Unit): JSONObject {
        // Takes the first event of each adRevenue request and returns the first whose platform
        // matches.
        fun sent() = server.received("/telemetry/adRevenue").map { JSONArray(it.body).getJSONObject(0) }
            .firstOrNull { it.getJSONObject("adRevenue").getString("platform") == platform }
        var polls = 0
        // polls++ % 20 == 0 publishes on the 1st, 21st, 41st poll and so on. Between those,
        // awaitMain only checks whether a matching event has arrived.
        awaitMain { if (polls++ % 20 == 0) publish(); sent() != null }
        return sent()!!
    }

    /** Runs [block] on an IO thread while the main looper idles; returns once it ends. */
    private fun onIo(block: suspend () -> Unit) {
        // async keeps any exception thrown by block, failed assertions included, inside the
        // Deferred.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Waits, with 20_000 as the limit, for the job to finish while the main looper keeps
        // running.
        awaitMain(20_000) { job.isCompleted }
        // The job is already complete, so await does not block; it rethrows block's exception
        // here, so failures inside block fail the test.
        runBlocking { job.await() }
    }

    @Test
    fun impressionsFromLevelPlayAndAppLovinReachTheServerAsAdRevenueEvents() {
        assertNull(initializeSdk("ilrd-app"))
        // Loading the unit whose only bid fails produces a finished auction, which later revenue
        // events are enriched with.
        CloudX.createInterstitial(context, "interstitial-nofill").also { ads += it }.load()
        // The loss report shows the auction has ended.
        awaitMain { server.received("/telemetry/loss").isNotEmpty() }
        // The auction's bid request id, expected back inside the enriched payload.
        val auctionId = JSONObject(server.bidRequests().single().body).getString("id")

        val levelPlayEvent = publishUntilSent("LevelPlay") {
            // Each field comes back under the event's own name: adNetwork as networkName and
            // mediationAdUnitId as adUnitId.
            LevelPlay.publishImpression(LevelPlayImpressionData(JSONObject()
                .put("adFormat", "Interstitial").put("revenue", 0.012).put("adNetwork", "meta")
                .put("mediationAdUnitId", "lp-unit")))
        }
        // Enriched with the interstitial no-fill auction.
        assertEquals("auction-$auctionId", levelPlayEvent.getString("auctionTelemetryPayload"))
        val levelPlay = levelPlayEvent.getJSONObject("adRevenue")
        assertEquals(0.012, levelPlay.getDouble("revenue"), 0.0)
        assertEquals("Interstitial", levelPlay.getString("adFormat"))
        assertEquals("meta", levelPlay.getString("networkName"))
        assertEquals("lp-unit", levelPlay.getString("adUnitId"))

        val appLovin = publishUntilSent("AppLovin") {
            val data = Bundle().apply {
                putString("ad_format", "REWARDED")
                putDouble("revenue", 0.02)
                putString("network_name", "mintegral")
                putString("max_ad_unit_id", "max-unit")
            }
            // Published on the max_revenue_events topic; the bundle's snake_case keys come back as
            // adFormat, networkName and adUnitId.
            AppLovinCommunicator.getInstance(context).publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))
        }.getJSONObject("adRevenue")
        assertEquals(0.02, appLovin.getDouble("revenue"), 0.0)
        assertEquals("REWARDED", appLovin.getString("adFormat"))
        assertEquals("mintegral", appLovin.getString("networkName"))
        assertEquals("max-unit", appLovin.getString("adUnitId"))
    }

    @Test
    fun ilrdServiceForwardsEachImpressionOnceWhenSubscribedAgain() {
        // The service is built on its own, with only the LevelPlay provider and no initialized
        // SDK.
        val service = IlrdService(mapOf(IlrdProvider.Platform.LevelPlay to LevelPlayIlrd()))
        val received = AtomicInteger()
        val collector = CoroutineScope(Dispatchers.IO)
        // Counts every event the service emits, on a scope of its own that the test cancels at the
        // end.
        collector.launch { service.events.collect { received.incrementAndGet() } }
        fun publish() = LevelPlay.publishImpression(LevelPlayImpressionData(JSONObject().put("revenue", 0.01)))
        // Polls awaitMain until the wall clock passes the current time plus ms.
        fun wait(ms: Long) = System.currentTimeMillis().plus(ms).let { end -> awaitMain { System.currentTimeMillis() >= end } }

        /** Publishes until impressions arrive (the collectors start in the background), then counts what one brings. */
        fun forwardedPerImpression(): Int {
            // Publishes on every poll until the first event arrives, since the provider subscribes
            // in the background.
            awaitMain { publish(); received.get() > 0 }
            // Lets events from the extra publishes land before the counter is reset.
            wait(300)
            received.set(0)
            publish()
            wait(300)
            // The events from exactly one publish; a doubled subscription would give 2.
            return received.get()
        }
        service.subscribe()
        // A second subscribe in a row must not double the forwarding.
        service.subscribe()
        assertEquals(1, forwardedPerImpression())
        service.unsubscribe()
        // Subscribing again after unsubscribe must restore forwarding exactly once.
        service.subscribe()
        assertEquals(1, forwardedPerImpression())
        service.unsubscribe()
        collector.cancel()
    }

    @Test
    fun neftaSessionStartsAtInitializationAndItsIdsTravelInTheNextBidRequest() {
        appLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START) // the app is in the foreground
        assertNull(initializeSdk("nefta-app"))
        // Waits until the SDK's Nefta state has a nuid, which the session start sets.
        awaitMain { CXSdk.instance.sdkContext?.neftaService?.state?.nuid != null }
        val session = CXSdk.instance.sdkContext!!.neftaService!!.state
        // The first session has id 0.
        assertEquals(0, JSONObject(server.received("/nefta").single().body).getInt("session_id"))

        CloudX.createInterstitial(context, "interstitial-video").also { ads += it }.load()
        awaitMain { server.bidRequests().isNotEmpty() }

        // The ids travel inside the bid request's load object.
        val ids = JSONObject(server.bidRequests().single().body).getJSONObject("load").getJSONObject("nefta")
        assertEquals(session.nuid, ids.getString("nuid"))
        assertEquals(0, ids.getInt("session_id"))
        // The first ad load after the session starts is opportunity 1.
        assertEquals(1, ids.getInt("ad_opportunity_id"))
        assertEquals(session.sessionStartTime, ids.getLong("session_start_time"))
    }

    @Test
    fun neftaStartsANewSessionOnlyAfterThirtyMinutesAway() {
        // The service reads time only through the clock lambda, so moving now skips time without
        // waiting.
        var now = 1_000_000L
        // Built directly, with an API client aimed at the test server and an empty lifecycle flow,
        // so only the calls below drive it.
        val service = CXNeftaService(
            stateRepo = CXNeftaStateRepository.create(context),
            requestProvider = CXNeftaRequestProvider(context, "US"),
            api = CXNeftaApi(context, server.baseUrl() + "/nefta"),
            appLifecycleEvents = emptyFlow(),
            clock = { now },
        )
        // Runs on an IO thread through onIo; asserts inside fail the test when onIo awaits the
        // job.
        onIo {
            service.startOrResumeSession()
            val firstNuid = service.state.nuid
            service.recordLastActive()
            // Activity was recorded at 1_000_000 and the clock is now one millisecond short of the
            // timeout after it, so the session resumes.
            now += SESSION_TIMEOUT_MS - 1
            service.startOrResumeSession() // back within the timeout: same session, no request
            assertEquals(1, server.received("/nefta").size)
            // Now 2 * SESSION_TIMEOUT_MS - 1 past the recorded activity, beyond the timeout, so a
            // new session starts and sends a second request.
            now += SESSION_TIMEOUT_MS
            service.startOrResumeSession()
            // The new session's request keeps the first nuid.
            assertEquals(firstNuid, JSONObject(server.received("/nefta")[1].body).getString("nuid"))
        }
        // The second session has id 1 and starts at the clock's current value.
        assertEquals(1, service.state.sessionId)
        assertEquals(now, service.state.sessionStartTime)
        assertTrue(service.state.nuid!!.startsWith("nuid-"))
        service.cancel()
    }
}
