/*
 * Drives the CloudX SDK end to end inside one JUnit test, acting as the host engine. run points
 * CXDebugConfig at the config endpoint of a local ad server, initializes through JniBridge, then
 * loads and shows each format in turn, calls the arbiter and tears everything down. Callbacks are
 * delivered through the main looper, so every wait goes through runFor, which steps that looper
 * until a flag set by a listener turns true or a timeout ends. The interstitialLoaded and
 * rewardedLoaded flags are shared between the listeners and run, so a flag must be cleared before
 * it is reused for a second load.
 */
package io.cloudx.example

import android.app.Activity
import android.os.Looper
import com.facebook.ads.RewardedVideoAd
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.ShadowMeasuredWebView
import io.cloudx.sdk.ShadowWebViewCompat
import io.cloudx.sdk.ShadowWebViewFeature
import io.cloudx.sdk.finishMraidPageLoad
import io.cloudx.sdk.finishVastPageLoad
import io.cloudx.sdk.playVastVideoToEnd
import io.cloudx.sdk.startedActivity
import io.cloudx.sdk.vastCloseButton
import io.cloudx.sdk.internal.ads.nativead.NativeInBannerBinders
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.jni_bridge.JniBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.StandInAdServer
import java.time.Duration

/**
 * Does a game engine's part: starts the stand-in ad server, points the SDK's config URL at it,
 * initializes through the JNI bridge, loads and shows every format, calls the arbiter and prints
 * every callback. Robolectric is the Android host; its WebView runs no page, so the example plays
 * the MRAID page's part (the WebView shadows of the tests) once the SDK has loaded the markup.
 *
 *     mvn -B test -Dtest=CloudXExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.webkit"],
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowMeasuredWebView::class],
)
class CloudXExample {

    /**
     * Prefixes every line so the example's output can be picked out of the rest of the test log.
     */
    private fun say(line: String) = println("[example] $line")

    /** Runs the main looper, as the engine's Android host would, for [ms] or until [done]. */
    private fun runFor(ms: Long, done: () -> Boolean = { false }) {
        // The deadline is wall-clock time, so the loop ends after ms even if done never turns
        // true; with ms 1000, it runs at most about 100 rounds.
        val end = System.currentTimeMillis() + ms
        // done is checked before each round, so a condition that is already true returns at once
        // without stepping the looper.
        while (System.currentTimeMillis() < end && !done()) {
            // Advances the paused main looper by 10 ms and runs any tasks due in that window,
            // which is how callbacks posted to the main thread get delivered; the sleep gives work
            // on other threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * One revenue listener is passed to every format below, so all paid events print through it.
     */
    private val revenue = CloudXAdRevenueListener { say("revenue paid: ${it.adUnitId} ${it.revenue}") }

    private val viewListener = object : CloudXAdViewListener {
        override fun onAdLoaded(ad: CloudXAd) = say("view loaded: ${ad.adUnitId} (${ad.networkName})")
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = say("view load failed: $adUnitId ${error.formattedMessage}")
        override fun onAdClicked(ad: CloudXAd) = say("view clicked: ${ad.adUnitId}")
        override fun onAdExpanded(ad: CloudXAd) = say("view expanded: ${ad.adUnitId}")
        override fun onAdCollapsed(ad: CloudXAd) = say("view collapsed: ${ad.adUnitId}")
    }

    private var interstitialLoaded = false
    private val interstitialListener = object : CloudXInterstitialListener {
        // Setting the flag here is what ends the runFor wait that follows each interstitial load.
        override fun onAdLoaded(ad: CloudXAd) = say("interstitial loaded: ${ad.adUnitId} (${ad.networkName})").also { interstitialLoaded = true }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = say("interstitial load failed: ${error.formattedMessage}")
        override fun onAdClicked(ad: CloudXAd) = say("interstitial clicked")
        override fun onAdDisplayed(ad: CloudXAd) = say("interstitial displayed")
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = say("interstitial display failed: ${error.formattedMessage}")
        override fun onAdHidden(ad: CloudXAd) = say("interstitial hidden")
    }

    private var rewardedLoaded = false
    /**
     * Same shape as the interstitial listener, plus onUserRewarded; rewardedLoaded ends the wait
     * after the rewarded load.
     */
    private val rewardedListener = object : CloudXRewardedListener {
        override fun onAdLoaded(ad: CloudXAd) = say("rewarded loaded: ${ad.adUnitId} (${ad.networkName})").also { rewardedLoaded = true }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = say("rewarded load failed: ${error.formattedMessage}")
        override fun onAdClicked(ad: CloudXAd) = say("rewarded clicked")
        override fun onAdDisplayed(ad: CloudXAd) = say("rewarded displayed")
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = say("rewarded display failed: ${error.formattedMessage}")
        override fun onAdHidden(ad: CloudXAd) = say("rewarded hidden")
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) = say("user rewarded: ${reward.amount} ${reward.label}")
    }

    @Test
    fun run() {
        val baseUrl = StandInAdServer.start(0)
        // Must be set before initialize so that the SDK fetches its configuration from the local
        // server rather than its default endpoint.
        CXDebugConfig.configEndpointUrl = "$baseUrl/config"
        say("stand-in ad server at $baseUrl")
        // setup takes the activity through create, start and resume, giving a live host for banner
        // views and full-screen ads.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        var initialized = false
        JniBridge.initialize(activity, "example-app-key", "1.0.0", object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) = say("initialized").also { initialized = true }
            override fun onInitializationFailed(error: CloudXError) = say("initialization failed: ${error.formattedMessage}")
        })
        // If initialization fails, initialized stays false and the loop waits the full 15 s before
        // the example carries on.
        runFor(15_000) { initialized }
        say("isInitialized=${JniBridge.isInitialized()} version=${JniBridge.getVersion()}")

        JniBridge.createBanner(activity, "banner-320x50", "bottom_center", viewListener, revenue)
        // Called right after each create, before show, so the markup the banner has just loaded is
        // finished before it is displayed.
        finishMraidPageLoad()
        JniBridge.showBanner("banner-320x50")
        JniBridge.createMrec(activity, "mrec-300x250", "centered", viewListener, revenue)
        finishMraidPageLoad()
        JniBridge.showMrec("mrec-300x250")
        runFor(1_000)

        JniBridge.loadInterstitial(activity, "interstitial-network", interstitialListener, revenue)
        runFor(10_000) { interstitialLoaded }
        say("interstitial ready=${JniBridge.isInterstitialReady("interstitial-network")}")
        JniBridge.showInterstitial(activity, "interstitial-network", "example-placement", null)
        // The closing call itself is the done condition, so it is retried each round until it
        // reports success or 2 s pass.
        runFor(2_000) { MBBidNewInterstitialHandler.closeShownAd() }
        runFor(500)

        // A video interstitial that the SDK's own VAST player renders; the example plays the page.
        interstitialLoaded = false
        // interstitialLoaded was cleared just above; the listener is shared with the first
        // interstitial, and a flag still true would end the wait at once.
        JniBridge.loadInterstitial(activity, "interstitial-video", interstitialListener, revenue)
        // Called before the load wait, and its result is kept to drive the video playback after
        // show.
        val videoPage = finishVastPageLoad()
        runFor(10_000) { interstitialLoaded }
        JniBridge.showInterstitial(activity, "interstitial-video", null, null)
        // Picks up the VastAdActivity that show started, so its close button can be clicked once
        // the video has played.
        val player = startedActivity(VastAdActivity::class.java)
        playVastVideoToEnd(videoPage, seconds = 15)
        vastCloseButton(player).performClick()
        runFor(500)

        JniBridge.loadRewarded(activity, "rewarded-network", rewardedListener, revenue)
        runFor(10_000) { rewardedLoaded }
        JniBridge.showRewarded(activity, "rewarded-network", null, null)
        // As with the first interstitial, the closing call is retried until it succeeds or 2 s
        // pass.
        runFor(2_000) { RewardedVideoAd.closeShownAd() }
        runFor(500)

        // A native ad loaded straight into the app's view on the activity.
        val nativeView = CloudXNativeAdView(activity, NativeInBannerBinders.mrec())
        // The view is attached to the activity before loadAd so the native ad is bound into a view
        // already on screen.
        activity.setContentView(nativeView)
        // Set on both success and failure, so the wait below ends either way.
        var nativeDone = false
        val nativeLoader = CloudX.createNativeAdLoader(activity, "native-medium")
        nativeLoader.revenueListener = revenue
        nativeLoader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(view: CloudXNativeAdView?, ad: CloudXAd) =
                say("native loaded: ${ad.networkName} title=${ad.getNativeAd()?.title}").also { nativeDone = true }

            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) =
                say("native load failed: $adUnitId ${error.formattedMessage}").also { nativeDone = true }

            override fun onNativeAdClicked(ad: CloudXAd) = say("native clicked")
        }
        nativeLoader.loadAd(nativeView)
        runFor(10_000) { nativeDone }
        runFor(1_000)

        var arbiterDone = false
        // Two bids as JSON, one carrying revenue and precision and one with only a price; the
        // listener prints whichever winner the SDK returns.
        JniBridge.arbiter(
            """[{"platform":"LEVELPLAY","networkName":"levelplay-network","revenue":0.012,"precision":"BID"},
               {"platform":"PUBMATIC","price":0.009}]""",
            CloudXArbiterListener { say("arbiter winner: ${it.platform} bidId=${it.bidId}").also { arbiterDone = true } }
        )
        // The listener only sets arbiterDone on a winner, so with no callback the loop waits the
        // full 5 s.
        runFor(5_000) { arbiterDone }

        JniBridge.destroyBanner("banner-320x50")
        JniBridge.destroyMrec("mrec-300x250")
        JniBridge.destroyAllInterstitials()
        JniBridge.destroyAllRewarded()
        nativeLoader.destroy()
        // Lets teardown work posted to the main looper run before the SDK is deinitialized.
        runFor(200)
        CloudX.deinitialize()
        // The server is stopped last, after every ad and the SDK have been shut down.
        StandInAdServer.current().stop()
        say("done")
    }
}
