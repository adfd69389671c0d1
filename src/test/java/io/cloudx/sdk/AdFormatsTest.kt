/*
 * End-to-end Robolectric tests of each CloudX ad format against the server from
 * startStandInServer. One Events object listens to every ad and records each callback as a string,
 * so tests check both which callbacks came and in what order; awaitMain turns the main looper
 * until a condition holds. Timed behaviour such as banner refresh and native expiry is driven by
 * idle, which moves the main looper clock on and then lets a little real time pass for the auction
 * it started. Teardown destroys every ad, closes any network ad still shown, and stops SDK and
 * server before resetting the WebView shadow.
 */
package io.cloudx.sdk

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.RewardedVideoAd
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import io.cloudx.sdk.internal.ads.nativead.NativeInBannerBinders
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/**
 * The ad formats through [CloudX]: banner and MREC ([CloudX.createBanner], [CloudX.createMREC]),
 * native in banner, interstitial, rewarded and native, against the stand-in ad server and the
 * stand-in network SDKs. CloudX-rendered banners run the MRAID renderer with the WebView shadows
 * of WebViewShadows.kt; the test finishes their page loads. CloudX video ads run the VAST renderer,
 * which fetches the stand-in's media file and beacons from its HTTPS port (the test JVM trusts its
 * certificate: javax.net.ssl.trustStore in pom.xml); the test plays the player page's part.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.webkit"],
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowMeasuredWebView::class],
)
class AdFormatsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = startStandInServer()
    private val destroyables = mutableListOf<CloudXDestroyable>()
    /**
     * Shared by every ad in a test, so counts such as "loaded" add up across ads and formats.
     */
    private val events = Events()
    /**
     * The controller is kept so tests can take the activity to the background and back.
     */
    private val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get()

    @Before
    fun initialize() = assertNull(initializeSdk("formats-app"))

    @After
    fun stop() {
        // Ads go first, then any network full-screen ad still on screen is closed, and one looper
        // pass lets their callbacks run before SDK and server stop.
        destroyables.forEach { it.destroy() }
        MBBidNewInterstitialHandler.closeShownAd()
        RewardedVideoAd.closeShownAd()
        awaitMain { true }
        stopSdkAndServer(server)
        ShadowWebViewCompat.reset()
    }

    /** Records every callback of every format, in order. */
    private class Events : CloudXInterstitialListener, CloudXRewardedListener, CloudXAdViewListener,
        CloudXNativeAdListener, CloudXAdRevenueListener {
        val list = mutableListOf<String>()
        /**
         * Only the most recent failure is kept.
         */
        var error: CloudXError? = null

        override fun onAdLoaded(ad: CloudXAd) { list += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = failed("loadFailed", error)
        override fun onAdClicked(ad: CloudXAd) { list += "clicked" }
        override fun onAdDisplayed(ad: CloudXAd) { list += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = failed("displayFailed", error)
        override fun onAdHidden(ad: CloudXAd) { list += "hidden" }
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { list += "rewarded ${reward.amount} ${reward.label}" }
        override fun onAdExpanded(ad: CloudXAd) { list += "expanded" }
        override fun onAdCollapsed(ad: CloudXAd) { list += "collapsed" }
        /**
         * A native load also counts as "loaded", so waits and counts treat it like the other
         * formats.
         */
        override fun onNativeAdLoaded(view: CloudXNativeAdView?, ad: CloudXAd) { list += "loaded" }
        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) = failed("loadFailed", error)
        override fun onNativeAdClicked(ad: CloudXAd) { list += "clicked" }
        override fun onNativeAdExpired(ad: CloudXAd) { list += "expired" }
        override fun onAdRevenuePaid(ad: CloudXAd) { list += "revenue" }

        private fun failed(name: String, error: CloudXError) {
            list += name
            this.error = error
        }

        fun count(name: String) = list.count { it == name }

        /** Waits until [name] has been reported [times] times in all. */
        fun await(name: String, times: Int = 1) = awaitMain { count(name) >= times }
    }

    /**
     * Moves the main looper's clock (and so the SDK's timers) on by [duration], then gives work
     * this started (an auction) a moment to reach the server.
     */
    private fun idle(duration: Duration) {
        // Moves the looper's clock on, which fires the SDK's due timers without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        // Then 300 ms of real time pass while the looper keeps turning, so an auction started by a
        // timer can reach the server before the test counts requests.
        val end = System.currentTimeMillis() + 300
        awaitMain { System.currentTimeMillis() >= end }
    }

    private fun interstitial(unit: String) = CloudX.createInterstitial(context, unit).also {
        destroyables += it
        it.listener = events
        it.revenueListener = events
    }

    private fun nativeLoader(unit: String) = CloudX.createNativeAdLoader(context, unit).also {
        destroyables += it
        it.nativeAdListener = events
        it.revenueListener = events
    }

    /** A banner or MREC view shown in the activity. */
    private fun shown(view: CloudXAdView) = view.also {
        destroyables += it
        it.listener = events
        it.revenueListener = events
        // The view must be in a visible window before its refresh timer counts.
        activity.setContentView(it)
        setWindowVisible(true)
    }

    /**
     * The window manager shows the activity's window once it is on screen and hides it when the
     * activity stops (ViewRootImpl.dispatchAppVisibility); Robolectric has no window manager, so
     * the test does it.
     */
    private fun setWindowVisible(visible: Boolean) {
        // getViewRootImpl and dispatchAppVisibility are hidden, so they are reached by reflection.
        val viewRoot = ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView, "getViewRootImpl")
        ReflectionHelpers.callInstanceMethod<Any>(
            viewRoot, "dispatchAppVisibility", ClassParameter.from(Boolean::class.javaPrimitiveType, visible),
        )
        awaitMain { true }
    }

    /** Plays the page of the next WebView the MRAID renderer loads and waits for the ad view's next load. */
    private fun finishNextMraidLoad(): WebView {
        // The count taken beforehand makes the wait require one load more than now, not any
        // earlier one.
        val loaded = events.count("loaded")
        return finishMraidPageLoad().also { events.await("loaded", loaded + 1) }
    }

    /**
     * Each bid request the server received is one auction.
     */
    private fun auctions() = server.bidRequests().size

    @Test
    fun cloudxVideoAdsFetchTheirMediaAndBeaconsOverHttpsPlayAndClose() {
        val rewarded = CloudX.createRewarded(context, "rewarded-video").also {
            destroyables += it
            it.listener = events
            it.revenueListener = events
        }
        // Each ad is paired with the reward entries expected in its list: none for the
        // interstitial, "rewarded 10 coins" for the rewarded ad.
        for ((ad, reward) in listOf(interstitial("interstitial-video") to listOf(), rewarded to listOf("rewarded 10 coins"))) {
            // Both recordings are cleared each round, so the second round's assertions see only
            // its own requests and callbacks.
            server.clearReceived()
            events.list.clear()
            ad.load()
            val webView = finishVastPageLoad()
            events.await("loaded")
            // The stand-in's VAST points at its HTTPS port, the only scheme the renderer fetches.
            assertEquals(1, server.received("/media/video.mp4").size)
            ad.show(activity, null, null)
            val player = startedActivity(VastAdActivity::class.java)
            events.await("displayed")
            playVastVideoToEnd(webView, seconds = 15)
            vastCloseButton(player).performClick()
            events.await("hidden")
            // For the rewarded ad this is loaded, displayed, revenue, rewarded 10 coins, hidden:
            // the reward comes after revenue and before hidden.
            assertEquals(listOf("loaded", "displayed", "revenue") + reward + "hidden", events.list)
            // The beacons may arrive after hidden, so the test waits until each one has come
            // exactly once.
            awaitMain { listOf("/vast/impression", "/vast/start", "/vast/complete").all { server.received(it).size == 1 } }
        }
    }

    @Test
    fun networkInterstitialLoadsShowsAndHidesAndCannotBeShownTwice() {
        val ad = interstitial("interstitial-network")
        ad.load()
        events.await("loaded")
        assertTrue(ad.isAdReady())
        ad.show(activity, "level-end", null)
        // Revenue follows displayed, so once it arrives both are in the list.
        events.await("revenue")
        assertTrue(MBBidNewInterstitialHandler.closeShownAd())
        events.await("hidden")
        assertEquals(listOf("loaded", "displayed", "revenue", "hidden"), events.list)
        // Impression telemetry is sent on its own, so the test waits until it arrives.
        awaitMain { server.received("/telemetry/impression").isNotEmpty() }

        // A shown ad is used up.
        assertFalse(ad.isAdReady())
        ad.show(activity, null, null)
        events.await("displayFailed")
        // The second show fails through the listener with AD_NOT_READY instead of throwing.
        assertEquals(CloudXErrorCode.AD_NOT_READY, events.error?.code)
    }

    @Test
    fun rewardedAdReportsTheUnitsRewardWhenClosedAfterTheVideo() {
        val ad = CloudX.createRewarded(context, "rewarded-network").also {
            destroyables += it
            it.listener = events
            it.revenueListener = events
        }
        ad.load()
        events.await("loaded")
        assertTrue(ad.isAdReady())
        ad.show(activity, null, null)
        events.await("revenue")
        assertTrue(RewardedVideoAd.closeShownAd())
        events.await("hidden")
        // The reward is reported after revenue and before hidden, using the amount and label set
        // for the unit.
        assertEquals(listOf("loaded", "displayed", "revenue", "rewarded 10 coins", "hidden"), events.list)
        awaitMain { server.received("/telemetry/reward").isNotEmpty() }
    }

    @Test
    fun showBeforeLoadReportsNotReady() {
        val ad = interstitial("interstitial-network")
        ad.show(activity, null, null)
        events.await("displayFailed")
        assertEquals(CloudXErrorCode.AD_NOT_READY, events.error?.code)
        // A show without a load fails without starting an auction.
        assertEquals(0, auctions())
    }

    @Test
    fun nativeAdLoadsIntoItsViewAndReportsItsImpressionAndClick() {
        // The mrec binder gives the view a title, body, call to action, icon, media and options
        // slot for the Meta assets.
        val view = CloudXNativeAdView(activity, NativeInBannerBinders.mrec())
        activity.setContentView(view)
        nativeLoader("native-medium").loadAd(view)
        events.await("loaded")
        assertEquals("Audience Network test ad", view.getTitleView()!!.text.toString())
        assertEquals("Test ad for placement native-medium", view.getBodyView()!!.text.toString())
        assertEquals("Learn More", (view.getCallToActionView() as TextView).text.toString())
        assertNotNull(view.getIconView()!!.drawable)
        assertTrue(view.getMediaContentViewGroup()!!.getChildAt(0) is MediaView)
        // The network's own MediaView and AdOptionsView are placed inside the binder's containers.
        assertTrue(view.getOptionsContentViewGroup()!!.getChildAt(0) is AdOptionsView)

        awaitMain { server.received("/telemetry/impression").isNotEmpty() }
        events.await("revenue")

        view.getCallToActionView()!!.performClick()
        events.await("clicked")
    }

    @Test
    fun nativeInBannerUnitFillsTheBannerWithTheCompactLayout() {
        val banner = shown(CloudX.createBanner(activity, "native-banner"))
        banner.load()
        events.await("loaded")
        val nativeView = banner.getChildAt(0) as CloudXNativeAdView
        assertEquals("Audience Network test ad", nativeView.getTitleView()!!.text.toString())
        // The compact layout has no body view, and the banner holds only the native view.
        assertNull(nativeView.getBodyView())
        assertEquals(1, banner.childCount)

        nativeView.getCallToActionView()!!.performClick()
        events.await("clicked")
        // No "displayed" is expected for a banner; revenue arrives between load and click.
        assertEquals(listOf("loaded", "revenue", "clicked"), events.list)
    }

    @Test
    fun mraidBannerLoadsRefreshesOnItsTimerAndStopsWhenAskedAndMrecHasItsSize() {
        val banner = shown(CloudX.createBanner(activity, "banner-320x50"))
        banner.load()
        val first = finishNextMraidLoad()
        assertEquals(first, banner.getChildAt(0))
        val density = activity.resources.displayMetrics.density
        // 50 dp converted to pixels with the device density and truncated by toInt.
        assertEquals((50 * density).toInt(), first.layoutParams.height)
        events.await("revenue")

        // A touch, then the creative's mraid.open: a click.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // The page posts this message as the creative's mraid.open.
        postFromPage(first, """{"action":"open","url":"https://click.test/landing"}""")
        events.await("clicked")

        // After 30 s on screen the next auction's banner replaces the first.
        idle(Duration.ofSeconds(30))
        val second = finishNextMraidLoad()
        awaitMain { banner.childCount == 1 }
        assertEquals(second, banner.getChildAt(0))
        // The first load and the refresh make two auctions.
        assertEquals(2, auctions())

        // Stopped, it loads only when asked, once.
        banner.stopAutoRefresh()
        // With auto-refresh stopped, 90 s pass without an auction.
        idle(Duration.ofSeconds(90))
        assertEquals(2, auctions())
        banner.load()
        // A manual load runs one auction, and the 90 s that follow add none, so load does not
        // restart the timer.
        finishNextMraidLoad()
        idle(Duration.ofSeconds(90))
        assertEquals(3, auctions())

        val mrec = shown(CloudX.createMREC(activity, "mrec-300x250"))
        mrec.load()
        val mrecView = finishNextMraidLoad()
        // The MREC's WebView is 300 by 250 dp, converted the same way.
        assertEquals((250 * density).toInt(), mrecView.layoutParams.height)
        assertEquals((300 * density).toInt(), mrecView.layoutParams.width)
    }

    @Test
    fun bannerRefreshTimerCountsOnlyWhileTheActivityIsInTheForeground() {
        val banner = shown(CloudX.createBanner(activity, "native-banner"))
        banner.load()
        events.await("loaded")
        // 10 s of the 30 s refresh interval pass in the foreground.
        idle(Duration.ofSeconds(10))

        // In the background the countdown stands still.
        controller.pause().stop()
        // Without this the view would still count as visible and the timer would keep running.
        setWindowVisible(false)
        idle(Duration.ofSeconds(90))
        // Still only the first auction after 90 s away.
        assertEquals(1, auctions())

        // Back on screen, the 20 s left of the countdown run out.
        controller.restart().resume()
        setWindowVisible(true)
        // 19 of the 20 s left pass with no auction; the next second reaches 30 s on screen and
        // starts the refresh.
        idle(Duration.ofSeconds(19))
        assertEquals(1, auctions())
        idle(Duration.ofSeconds(1))
        events.await("loaded", 2)
        assertEquals(2, auctions())
    }

    @Test
    fun oneLoadAtATimeAndAReadyAdIsReportedAgainWithoutAnAuction() {
        val ad = interstitial("interstitial-network")
        ad.load()
        // Two loads in a row make one auction and one "loaded".
        ad.load()
        events.await("loaded")
        // Loading an ad that is already ready reports "loaded" again with no new auction.
        ad.load()
        events.await("loaded", 2)
        assertEquals(1, auctions())

        // The native loader refuses a second load while one runs.
        val loader = nativeLoader("native-medium")
        loader.loadAd()
        loader.loadAd()
        events.await("loaded", 3)
        // The native loader's second load fails at once with AD_NOT_READY, so its "loadFailed"
        // lands between the interstitial's two loads and the native one.
        assertEquals(listOf("loaded", "loaded", "loadFailed", "loaded"), events.list)
        assertEquals(CloudXErrorCode.AD_NOT_READY, events.error?.code)
        assertEquals(2, auctions())

        // A banner refuses loads asked for while its first load runs or its refresh timer drives it.
        val banner = shown(CloudX.createBanner(activity, "native-banner"))
        banner.load()
        // The second load, asked while the first runs, adds no auction.
        banner.load()
        events.await("loaded", 4)
        banner.load()
        // After a second the count is 3: interstitial, native and one banner auction, so a load
        // while the refresh timer drives the banner starts none.
        idle(Duration.ofSeconds(1))
        assertEquals(3, auctions())
    }

    @Test
    fun nativeAdExpiresAfterAnHour() {
        nativeLoader("native-medium").loadAd()
        events.await("loaded")
        // At 59 minutes the ad has not yet expired; one more minute makes it expire.
        idle(Duration.ofMinutes(59))
        assertEquals(0, events.count("expired"))
        idle(Duration.ofMinutes(1))
        events.await("expired")
        assertEquals(1, events.count("expired"))
    }

    @Test
    fun nativeAdThatExpiresInTheBackgroundIsReportedOnceWhenTheAppReturns() {
        // The process lifecycle is cast to its registry so the test can move the app between
        // foreground and background by hand.
        val app = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        app.handleLifecycleEvent(Lifecycle.Event.ON_START)
        nativeLoader("native-medium").loadAd()
        events.await("loaded")
        app.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // 61 minutes in the background pass without an expiry report.
        idle(Duration.ofMinutes(61))
        assertEquals(0, events.count("expired"))
        // Back in the foreground, the expiry that came while away is reported once.
        app.handleLifecycleEvent(Lifecycle.Event.ON_START)
        events.await("expired")
        // Later trips to the background and back report nothing more.
        app.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        app.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // One second passes with the app in the foreground before it goes back to the background.
        idle(Duration.ofSeconds(1))
        app.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(1, events.count("expired"))
    }
}
