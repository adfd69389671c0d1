/*
 * Calls the SDK only through JniBridge, the way an engine integration does, and checks what each
 * call changes. The bid requests the test server receives show the effect of key-values, privacy
 * flags and extra parameters. Initialization state and log level are checked directly, as is the
 * placement, visibility and removal of banner and MREC views in activities. JniBridge is a single
 * object whose state outlives a test, so the teardown destroys interstitials, clears key-values
 * and privacy state, and resets the web view shadow. Load outcomes of every format are recorded as
 * strings in one shared list that the tests wait on.
 */
package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.jni_bridge.JniBridge
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The engine's side: every call goes through [JniBridge], as a game engine makes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.webkit"],
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowMeasuredWebView::class],
)
class JniBridgeTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = startStandInServer()
    /**
     * The interstitial unit every interstitial test here loads.
     */
    private val unit = "interstitial-network"

    /**
     * Counts successful initializations; a second initialize must raise it to 2.
     */
    private var initialized = 0
    private val initListener = object : CloudXInitializationListener {
        override fun onInitialized(configuration: CloudXSdkConfiguration) {
            initialized++
        }

        // Any failed initialization fails the test with the error's message.
        override fun onInitializationFailed(error: CloudXError) = throw AssertionError(error.formattedMessage)
    }

    /** The load results of the interstitials and banners. */
    private val loadResults = mutableListOf<String>()
    /**
     * One listener serves interstitials and ad views, so each load of any format adds exactly one
     * entry.
     */
    private val adListener = object : CloudXInterstitialListener, CloudXAdViewListener {
        override fun onAdLoaded(ad: CloudXAd) {
            loadResults += "loaded"
        }

        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) {
            loadResults += "failed ${error.code}"
        }

        override fun onAdClicked(ad: CloudXAd) = Unit
        override fun onAdDisplayed(ad: CloudXAd) = Unit
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = Unit
        override fun onAdHidden(ad: CloudXAd) = Unit
        override fun onAdExpanded(ad: CloudXAd) = Unit
        override fun onAdCollapsed(ad: CloudXAd) = Unit
    }
    /**
     * Passed to every load but never checked.
     */
    private val revenueListener = CloudXAdRevenueListener { }

    @After
    fun stop() {
        JniBridge.destroyAllInterstitials()
        JniBridge.clearAllKeyValues()
        // The condition is already true, so awaitMain returns at once; it is called so the
        // preceding bridge calls' main-thread work runs before the SDK stops.
        awaitMain { true }
        stopSdkAndServer(server)
        // Privacy state is process-wide, so it is cleared here for every test.
        ManualPrivacyState.clear()
        ShadowWebViewCompat.reset()
    }

    private fun initialize() {
        JniBridge.initialize(context, "engine-app-key", "2.0.0", initListener)
        // Initialization finishes asynchronously, so the test waits until the bridge reports it.
        awaitMain { JniBridge.isInitialized() }
    }

    /** Loads [unit] through the bridge and returns the body of the bid request it sent. */
    private fun loadAndCaptureBidRequest(): JSONObject {
        // Clearing makes last() below this load's own bid request.
        server.clearReceived()
        // Waits for any one new result, loaded or failed, rather than a particular one.
        val before = loadResults.size
        JniBridge.loadInterstitial(context, unit, adListener, revenueListener)
        awaitMain { loadResults.size > before }
        return JSONObject(server.bidRequests().last().body)
    }

    @Test
    fun initializesOnceThroughTheBridgeAndReportsStateAndVersion() {
        assertFalse(JniBridge.isInitialized())
        initialize()
        assertEquals(1, initialized)
        assertEquals(CloudX.getVersion(), JniBridge.getVersion())

        // A second initialize while initialized succeeds at once, without a second config fetch.
        JniBridge.initialize(context, "engine-app-key", null, initListener)
        awaitMain { initialized == 2 }
        // Still one config request, so the second call reused the existing initialization.
        assertEquals(1, server.received("/config").size)
    }

    @Test
    fun logLevelIsSetByNameAndAnUnknownNameIsIgnored() {
        JniBridge.setMinLogLevel("debug")
        // The lower-case name maps to the matching CloudXLogLevel constant once the bridge call
        // has run.
        awaitMain { LogcatHandler.minLevel == CloudXLogLevel.DEBUG }
        JniBridge.setMinLogLevel("loud")
        // Nothing to wait for: an unknown name changes nothing, so the level is still DEBUG
        // afterwards.
        awaitMain { true }
        assertEquals(CloudXLogLevel.DEBUG, LogcatHandler.minLevel)
        JniBridge.setMinLogLevel("warn")
        awaitMain { LogcatHandler.minLevel == CloudXLogLevel.WARN }
    }

    @Test
    fun keyValuesAndHashedUserIdReachTheNextBidRequestUntilCleared() {
        initialize()
        JniBridge.setAppKeyValue("level", "7")
        JniBridge.setUserKeyValue("tier", "gold")
        JniBridge.setHashedUserId("h-123")

        // App key-values go under session.appKeyValues, while user key-values and the hashed id go
        // under session.user.
        val withValues = loadAndCaptureBidRequest().getJSONObject("session")
        assertEquals("7", withValues.getJSONObject("appKeyValues").getString("level"))
        val user = withValues.getJSONObject("user")
        assertEquals("gold", user.getJSONObject("keyValues").getString("tier"))
        assertEquals("h-123", user.getString("hashedUserId"))

        // Clearing removes both groups from the next request, and session.user disappears with the
        // hashed id as well.
        JniBridge.clearAllKeyValues()
        JniBridge.destroyInterstitial(unit)
        val cleared = loadAndCaptureBidRequest().getJSONObject("session")
        assertFalse(cleared.has("appKeyValues"))
        assertFalse(cleared.has("user"))
    }

    @Test
    fun privacyStatesMapToTriStateAndReachTheBidRequest() {
        initialize()
        // 1 maps to true and 0 to false.
        JniBridge.setDoNotSellState(1)
        JniBridge.setHasUserConsentState(0)
        // The setters take effect on the main thread, so the test waits until both values show.
        awaitMain { ManualPrivacyState.isDoNotSell == true && ManualPrivacyState.hasUserConsent == false }
        val privacy = loadAndCaptureBidRequest().getJSONObject("sdk").getJSONObject("privacy")
        // The do-not-sell value of true shows up in the request's usPrivacy string.
        assertEquals("1-Y-", privacy.getString("usPrivacy"))

        // -1 clears the value, and an unknown state is treated as "not set".
        JniBridge.setDoNotSellState(-1)
        // 5 is not a known state.
        JniBridge.setHasUserConsentState(5)
        awaitMain { true }
        assertNull(ManualPrivacyState.isDoNotSell)
        assertNull(ManualPrivacyState.hasUserConsent)
    }

    @Test
    fun extraParametersSetBeforeAndAfterTheAdExistReachItsNextLoad() {
        initialize()
        JniBridge.setInterstitialExtraParameterJson(unit, "before", "{\"a\":1}")
        // Malformed JSON is dropped rather than sent, while the valid value set before the ad
        // existed is kept.
        JniBridge.setInterstitialExtraParameterJson(unit, "broken", "{\"a\":")
        val first = loadAndCaptureBidRequest().getJSONObject("load").getJSONObject("localExtraParameters")
        assertEquals(1, first.getJSONObject("before").getInt("a"))
        assertFalse(first.has("broken"))
        assertEquals("loaded", loadResults.last())
        assertTrue(JniBridge.isInterstitialReady(unit))

        // A JSON string literal, stored for the unit after its ad has loaded.
        JniBridge.setInterstitialExtraParameterJson(unit, "after", "\"x\"")
        // null removes the key.
        JniBridge.setInterstitialExtraParameterJson(unit, "before", null)
        // The loaded ad is shown, then closed, before the next load.
        JniBridge.showInterstitial(Robolectric.buildActivity(Activity::class.java).setup().get(), unit, null, null)
        // closeShownAd is called on each poll until it reports that it closed the shown ad.
        awaitMain { MBBidNewInterstitialHandler.closeShownAd() }
        val second = loadAndCaptureBidRequest().getJSONObject("load").getJSONObject("localExtraParameters")
        assertEquals("x", second.getString("after"))
        assertFalse(second.has("before"))
    }

    @Test
    fun bannerValuesSetBeforeCreationAreAppliedAndTheViewIsPlacedShownHiddenAndDestroyed() {
        initialize()
        val banner = "banner-320x50"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Set before the banner exists, yet it reaches the first bid request, parsed from "3" into
        // the number 3.
        JniBridge.setBannerExtraParameterJson(banner, "level", "3")
        JniBridge.createBanner(activity, banner, "top_right", adListener, revenueListener)
        // The banner's page load is completed here before waiting for its load result.
        finishMraidPageLoad()
        awaitMain { loadResults == listOf("loaded") }
        val load = JSONObject(server.bidRequests().last().body).getJSONObject("load")
        assertEquals(3, load.getJSONObject("localExtraParameters").getInt("level"))

        val view = bannerView(banner)
        // top_right places the view against the top and end edges.
        assertEquals(Gravity.TOP or Gravity.END, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        // A created banner stays hidden until showBanner.
        assertEquals(View.GONE, view.visibility)
        JniBridge.showBanner(banner)
        awaitMain { view.visibility == View.VISIBLE }
        JniBridge.hideBanner(banner)
        awaitMain { view.visibility == View.GONE }
        JniBridge.destroyBanner(banner)
        // Destroying removes the view from its parent.
        awaitMain { view.parent == null }
    }

    @Test
    fun adViewsOfSeveralUnitsShowInTheLatestActivityAndAnMrecIsDestroyed() {
        initialize()
        val first = Robolectric.buildActivity(Activity::class.java).setup().get()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        JniBridge.createBanner(first, "banner-a", "top_center", adListener, revenueListener)
        JniBridge.createBanner(second, "banner-b", "bottom_center", adListener, revenueListener)
        // banner-a is created in the first activity, and the other two units in the second.
        JniBridge.createMrec(second, "mrec-a", "centered", adListener, revenueListener)
        // Three units give three load results.
        awaitMain { loadResults.size == 3 }
        // The root layer moved to the second activity, and the first unit's view stayed in it.
        for (unit in listOf("banner-a", "banner-b")) {
            // Each banner's root view is the second activity's decor view, even banner-a's, which
            // was created in the first.
            assertSame(unit, second.window.decorView, bannerView(unit).rootView)
        }
        // The MREC is looked up in its own manager, not the banner one.
        val mrec = manager("mrecManager").adViewMap.getValue("mrec-a")
        assertSame(second.window.decorView, mrec.rootView)

        JniBridge.destroyMrec("mrec-a")
        JniBridge.destroyBanner("banner-a")
        JniBridge.destroyBanner("banner-b")
        awaitMain { mrec.parent == null }
        // The destroyed MREC is also removed from its manager's map.
        assertTrue(manager("mrecManager").adViewMap.isEmpty())
    }

    /** The bridge's banner or MREC manager, by its field's name. */
    private fun manager(name: String) = JniBridge.javaClass.getDeclaredField("$name\$delegate")
        .apply { isAccessible = true }.get(JniBridge).let { (it as Lazy<*>).value as JniAdViewManager }

    /** The bridge's view of banner [unit]. */
    private fun bannerView(unit: String): CloudXAdView = manager("bannerManager").adViewMap.getValue(unit)
}
