package io.cloudx.sdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import com.facebook.ads.AdSettings
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.privacy.TCFProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInAdServer

/**
 * HTTP status mapping and retry, privacy values (to requests and adapters), the install id,
 * metrics, remote logs and telemetry kept after a failed post, through [CloudX] against the
 * stand-in ad server.
 */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInAdServer

    private val iabKeys = mapOf(
        "IABTCF_TCString" to "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA",
        "IABUSPrivacy_String" to "1YNN",
        "IABGPP_HDR_GppString" to "DBABMA~CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA",
        "IABGPP_GppSID" to "2_7",
    )

    @Before
    fun startServer() {
        // The metrics collector detaches its tracker on the main looper, and an earlier test may
        // have ended before that ran: detach here so this test's metrics reach this test's tracker.
        CloudX.deinitialize()
        shadowOf(Looper.getMainLooper()).idle()
        server = startStandInServer()
    }

    @After
    fun stop() {
        stopSdkAndServer(server)
        AdSettings.setDataProcessingOptions(emptyArray())
        iabPrefs().edit().apply { (iabKeys.keys + "IABTCF_gdprApplies").forEach { remove(it) } }.commit()
    }

    /**
     * The application the SDK's context singletons were built with. They outlive the test that
     * built them in one JVM, so the storage they read belongs to that application.
     */
    private fun sdkApp(): Context = InstallIdProvider.instance(context).field("context")

    /** The default preferences the IAB readers hold (the TCF, US privacy and GPP ones share them). */
    private fun iabPrefs(): SharedPreferences = TCFProvider.instance(context).field("prefs")

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private fun privacyOfConfigRequest(index: Int): JSONObject =
        JSONObject(server.received("/config")[index].body).getJSONObject("privacy")

    @Test
    fun configFetchMapsHttpStatusToErrorCodes() {
        val expected = linkedMapOf(
            500 to CloudXErrorCode.NETWORK_SERVER_ERROR,
            429 to CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS,
            404 to CloudXErrorCode.NETWORK_CLIENT_ERROR,
            201 to CloudXErrorCode.NETWORK_ERROR,
        )
        for ((status, code) in expected) {
            server.setStatus("/config", status)
            assertEquals("HTTP $status", code, initializeSdk("status-app")?.code)
        }
    }

    @Test
    fun sharedClientRetriesOnlyServerErrorsTimeoutsAndTooManyRequests() {
        val client = CloudXHttpClient.instance(context)
        val twoRetries = RetryStrategy.Constant(maxRetries = 2, delayMs = 0, randomizationMs = 0)
        val attempts = linkedMapOf(500 to 3, 408 to 3, 429 to 3, 404 to 1, 204 to 1)
        for ((status, expected) in attempts) {
            val path = "/retry/$status"
            server.setStatus(path, status)
            val response = runBlocking {
                executeWithRetry(client, Request.Builder().url(server.baseUrl() + path).build(), twoRetries)
            }
            response.close()
            assertEquals("HTTP $status", status, response.code)
            assertEquals("HTTP $status", expected, server.received(path).size)
        }
        // Every request of the shared client carries the SDK's user agent.
        val userAgent = UserAgentProvider.instance(context).userAgentOrFallback()
        assertEquals(userAgent, server.received("/retry/500")[0].headers["user-agent"])
    }

    @Test
    fun privacyValuesFromDefaultPreferencesReachTheConfigAndBidRequests() {
        iabPrefs().edit().putInt("IABTCF_gdprApplies", 1)
            .apply { iabKeys.forEach { (k, v) -> putString(k, v) } }.commit()

        assertNull(initializeSdk("privacy-app"))
        val ad = CloudX.createInterstitial(context, "interstitial-video").apply { load() }
        awaitMain { server.bidRequests().isNotEmpty() }
        ad.destroy()

        val bidPrivacy = JSONObject(server.bidRequests()[0].body).getJSONObject("sdk").getJSONObject("privacy")
        for (privacy in listOf(privacyOfConfigRequest(0), bidPrivacy)) {
            assertTrue(privacy.getBoolean("gdprApplies"))
            assertEquals(iabKeys["IABTCF_TCString"], privacy.getString("gdprConsent"))
            assertEquals("1YNN", privacy.getString("usPrivacy"))
            assertEquals(iabKeys["IABGPP_HDR_GppString"], privacy.getString("gpp"))
            assertEquals("[2,7]", privacy.getJSONArray("gppSid").toString())
        }

        // The consent adapters get is read from the TC string's core segment, also when other
        // segments (here disclosed vendors) follow it.
        val forwarder = CXSdk.instance.sdkContext!!.adapterPrivacyForwarder
        val consent = forwarder.resolveHasUserConsent()
        assertNotNull(consent)
        iabPrefs().edit().putString("IABTCF_TCString", iabKeys["IABTCF_TCString"] + ".YAAAAAAAAAAA").commit()
        assertEquals(consent, forwarder.resolveHasUserConsent())
    }

    @Test
    fun doNotSellReachesTheMetaAdapterFromTheManualValueAndFromGpp() {
        fun limitedDataUse() = AdSettings.getDataProcessingOptions().contentEquals(arrayOf("LDU"))
        assertNull(initializeSdk("adapter-privacy-app"))
        // Listening stopped and started again still forwards changes.
        CXSdk.instance.sdkContext!!.adapterPrivacyForwarder.apply { stopListening(); startListening() }
        CloudX.setDoNotSell(true)
        awaitMain { limitedDataUse() }
        CloudX.setDoNotSell(false)
        awaitMain { AdSettings.getDataProcessingOptions().isEmpty() }

        // A GPP US national section whose sale opt-out is set wins over the manual value.
        iabPrefs().edit().putString("IABGPP_HDR_GppString", "DBABLA~BVQVAAAAAgA").commit()
        CloudX.setDoNotSell(false)
        awaitMain { limitedDataUse() }
    }

    @Test
    fun metricsAndRemoteLogsReachTheServer() {
        assertNull(initializeSdk("logs-app"))
        fun sent(path: String, list: String, field: String) = server.received(path).flatMap { r ->
            JSONObject(r.body).getJSONArray(list).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString(field) } }
        }
        awaitMain {
            sent("/metrics", "metrics", "name").containsAll(listOf("method_init", "network_call_sdk_init_req")) &&
                sent("/logs", "logs", "message").any { "initialization succeeded" in it }
        }
    }

    @Test
    fun installIdStaysTheSameAcrossRestarts() {
        assertNull(initializeSdk("install-app"))
        val installId = privacyOfConfigRequest(0).getString("installId")

        CloudX.deinitialize()
        assertNull(initializeSdk("install-app-2"))
        assertEquals(installId, privacyOfConfigRequest(1).getString("installId"))
        // A new process: a fresh provider over the same storage.
        assertEquals(installId, runBlocking { InstallIdProvider(sdkApp()).getInstallId() })
    }

    @Test
    fun telemetryEventIsKeptAfterAFailedPostAndSentAtTheNextInitialization() {
        val pending = File(context.filesDir, "cloudx_pending_telemetry_events.jsonl")
        server.setStatus("/telemetry/init", 500)
        assertNull(initializeSdk("telemetry-app"))
        awaitMain(20_000) { pending.length() > 0 }
        // The first post and its three retries on 500 (telemetryEventsConfig defaults).
        val failed = server.received("/telemetry/init")
        assertEquals(4, failed.size)
        val eventId = JSONArray(failed[0].body).getJSONObject(0).getJSONObject("header").getString("id")

        server.setStatus("/telemetry/init", 0)
        CloudX.deinitialize()
        assertNull(initializeSdk("telemetry-app"))
        awaitMain { server.received("/telemetry/init").drop(4).any { eventId in it.body } }
    }
}
