/*
 * Tests the MRAID banner, interstitial and rewarded renderers with the test standing in for the
 * page. It waits for a WebView given the MRAID runtime, finishes its load, posts the creative's
 * MRAID calls to the bridge listener, and reads back the scripts the renderer evaluated. The
 * recorder classes below log adapter callbacks as ordered strings, and RecordingTelemetry logs
 * metrics, so assertions compare whole event sequences. Each test queues its ad's destroy in
 * destroyables, and tearDown runs those before clearing the shadow maps, so a later test never
 * picks up an earlier test's WebView.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.core.view.children
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.ShadowMeasuredWebView
import io.cloudx.sdk.ShadowWebViewCompat
import io.cloudx.sdk.ShadowWebViewFeature
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterErrorListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.awaitMain
import io.cloudx.sdk.evaluatedJavascript
import io.cloudx.sdk.finishMraidPageLoad
import io.cloudx.sdk.internal.bid.CreativeType
import io.cloudx.sdk.internal.initialization.CloudXRendererFactorySet
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.postFromPage
import io.cloudx.sdk.startedActivity
import io.cloudx.sdk.startedActivityController
import io.cloudx.sdk.webRequest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * MRAID banner and interstitial built by [CloudXRendererFactorySet], under the WebView shadows of
 * WebViewShadows.kt: the test plays the page's part (load finished, the creative's MRAID calls).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.webkit"],
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowMeasuredWebView::class],
)
class MraidRendererTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * One recorder serves every ad a test creates, so has() also matches events from ads created
     * earlier in the same test.
     */
    private val telemetry = RecordingTelemetry()
    private val renderers = CloudXRendererFactorySet()
    /**
     * Destroy callbacks are queued as soon as each ad is created, so tearDown releases the ad even
     * when an assertion fails partway through.
     */
    private val destroyables = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // Ads are destroyed first, while the shadows still hold their WebViews, and only then are
        // the maps cleared and the SDK deinitialized.
        destroyables.forEach { it() }
        ShadowWebViewCompat.reset()
        CloudX.deinitialize()
    }

    @Test
    fun bannerLoadsItsMarkupReportsClicksThroughOpenAndLinksAndCannotClose() {
        val listener = BannerRecorder()
        val banner = renderers.banner.create(context, MARKUP, listener, telemetry, "bid-1", listOf("adv.test"))
        destroyables += banner::destroy
        banner.load(CloudXAdapterLoadParams())
        // Returns the first WebView that holds the runtime script and is not yet finished, after
        // calling its client's onPageFinished.
        val webView = finishMraidPageLoad()
        awaitMain { "loaded" in listener.events }
        // The banner hands its own WebView to the listener as the loaded view, not a wrapper.
        assertSame(webView, listener.loadedView)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains(MARKUP))
        // The document-start script captured by the shadow carries the placement type: 'inline'
        // here, 'interstitial' for the full-screen ad.
        assertTrue(ShadowWebViewCompat.scripts.getValue(webView).contains("PLACEMENT_TYPE = 'inline'"))
        // Once the page has loaded, the runtime gets its state and sizes, then fires ready.
        val js = evaluatedJavascript(webView)
        assertTrue(js.any { it.startsWith("mraid._internal.update(") && "\"state\":\"default\"" in it })
        assertTrue("mraid._internal.fireReady()" in js)

        // mraid.open before any touch on the ad is refused.
        postFromPage(webView, OPEN)
        awaitMain { telemetry.has("method_renderer_mraid_open_denied", "user_activation_required") }
        // A down event at (1, 1) is the touch that lets a later mraid.open through; before it, the
        // open above was denied with user_activation_required.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        postFromPage(webView, OPEN)
        awaitMain { "clicked" in listener.events }
        // nextStartedActivity removes the intent it returns, so the read after the link below sees
        // only the link's intent.
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://click.test/landing", opened.dataString)

        // A link the creative follows is a click as well: opened outside, the ad's page stays.
        val link = webRequest("https://click.test/other", mainFrame = true)
        // Returning true keeps the WebView on the ad's page, and the URL is opened through an
        // activity instead.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, link))
        // The exact list shows that the denied open produced no callback, and that the open and
        // the link each produced one click.
        awaitMain { listener.events == listOf("loaded", "clicked", "clicked") }
        assertEquals("https://click.test/other", shadowOf(context).nextStartedActivity.dataString)

        // An inline ad cannot close itself: the creative gets an error event instead.
        postFromPage(webView, CLOSE)
        awaitMain { evaluatedJavascript(webView).any { it.startsWith("mraid._internal.fireError(") } }
        // The refused close leaves the callbacks unchanged, so no hidden is reported for an inline
        // ad.
        assertEquals(listOf("loaded", "clicked", "clicked"), listener.events)

        // Of two quick volume changes, the creative still gets the last one (here full volume).
        val audio = context.getSystemService(AudioManager::class.java)!!
        // Scripts evaluated before the volume changes are counted, so drop(pushed) below searches
        // only the updates pushed after them.
        val pushed = evaluatedJavascript(webView).size
        // Volume goes to 1 and then to the stream maximum, with a settings change notified after
        // each. The expected push is audioVolume 100, which is the maximum as a percentage.
        for (volume in listOf(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            context.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        }
        awaitMain { "mraid._internal.update({\"audioVolume\":100})" in evaluatedJavascript(webView).drop(pushed) }

        // Destroyed, the banner releases its WebView.
        banner.destroy()
        awaitMain { shadowOf(webView).wasDestroyCalled() }
    }

    @Test
    fun bannerWhosePageFailsToLoadReportsAnError() {
        val listener = BannerRecorder()
        val banner = renderers.banner.create(context, MARKUP, listener, telemetry, "bid-3", null)
        destroyables += banner::destroy
        banner.load(CloudXAdapterLoadParams())
        // The page never finishes here, so the WebView is taken as soon as its runtime script is
        // added, as the newest key of the insertion-ordered map.
        awaitMain { ShadowWebViewCompat.scripts.isNotEmpty() }
        val webView = ShadowWebViewCompat.scripts.keys.last()
        // A main-frame host-lookup error during the load is what must turn into the adapter error.
        webView.webViewClient.onReceivedError(webView, webRequest(DEFAULT_BASE_URL, mainFrame = true), NetworkError)
        // Exactly one error and no loaded event must arrive.
        awaitMain { listener.events == listOf("error") }
        assertTrue(telemetry.has("renderer_load_failed"))
    }

    @Test
    fun interstitialShowsInMraidAdActivityTakesItsOrientationAndClosesOnMraidClose() {
        val listener = InterstitialRecorder()
        val ad = renderers.interstitial
            .create(context, MARKUP, listener, CreativeType.MRAID, null, telemetry, "bid-2", null)
        destroyables += ad::destroy
        ad.load(CloudXAdapterLoadParams())
        val webView = finishMraidPageLoad()
        awaitMain { "loaded" in listener.events }
        assertTrue(ShadowWebViewCompat.scripts.getValue(webView).contains("PLACEMENT_TYPE = 'interstitial'"))

        // The plain activity is built but not started; it only serves as the context the show
        // starts from.
        ad.show(CloudXAdapterShowParams(Robolectric.buildActivity(Activity::class.java).get()))
        // Fails unless the next started intent targets MraidAdActivity, then creates and shows
        // that activity.
        val activity = startedActivity(MraidAdActivity::class.java)
        awaitMain { "impression" in listener.events }
        // Same root as the activity's decor view: the loaded WebView itself was moved on screen,
        // not a new one.
        assertSame(activity.window.decorView, webView.rootView)
        // The creative was ready before the show: no loading overlay; on screen it is told it is viewable.
        assertTrue(activity.window.decorView.descendants().none { it is LoadingOverlay })
        assertTrue(evaluatedJavascript(webView).any { "\"viewable\":true" in it })
        postFromPage(
            webView,
            """{"action":"setOrientationProperties","allowOrientationChange":false,"forceOrientation":"landscape"}""",
        )
        // forceOrientation "landscape" must map to SCREEN_ORIENTATION_LANDSCAPE on the hosting
        // activity.
        awaitMain { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }

        postFromPage(webView, CLOSE)
        awaitMain { "hidden" in listener.events }
        assertTrue(activity.isFinishing)
        // No clicked event appears, and displayed comes before impression.
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), listener.events)
    }

    @Test
    fun rewardedEarnsItsRewardOnlyAfterItsCloseDelayInTheForeground() {
        // Back does nothing before the close button shows; closed by the creative at once: no reward.
        val closedAtOnce = showRewardedAndClose { screen, webView ->
            screen.get().onBackPressedDispatcher.onBackPressed()
            // The back press is ignored while the close delay runs, so the activity keeps going
            // until the creative's close.
            assertFalse(screen.get().isFinishing)
            postFromPage(webView, CLOSE)
        }
        assertEquals(listOf("loaded", "displayed", "hidden"), closedAtOnce)
        // 3 s on screen, 5 s in the background (not counted), 1 s on screen again: still no reward.
        val leftInBetween = showRewardedAndClose { screen, webView ->
            idle(Duration.ofSeconds(3))
            // Paused and stopped, the activity is in the background: the 5 s of looper time that
            // follow must not count. On screen, only 3 + 1 = 4 s elapse, under the 5 s delay.
            screen.pause().stop()
            idle(Duration.ofSeconds(5))
            screen.start().resume()
            idle(Duration.ofSeconds(1))
            postFromPage(webView, CLOSE)
        }
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), leftInBetween)
        // Closed with back once the close button shows, after the default close delay of 5 s: rewarded.
        val rewarded = showRewardedAndClose { screen, _ ->
            idle(Duration.ofSeconds(5))
            screen.get().onBackPressedDispatcher.onBackPressed()
        }
        // The reward arrives before hidden.
        assertEquals(listOf("loaded", "displayed", "impression", "rewarded", "hidden"), rewarded)
    }

    /** Loads and shows a rewarded MRAID ad and closes it with [close]; returns its callbacks. */
    private fun showRewardedAndClose(close: (ActivityController<MraidAdActivity>, WebView) -> Unit): List<String> {
        val listener = RewardedRecorder()
        val ad = renderers.rewarded
            .create(context, MARKUP, REWARD, listener, CreativeType.MRAID, null, telemetry, "bid-r", null)
        destroyables += ad::destroy
        ad.load(CloudXAdapterLoadParams())
        val webView = finishMraidPageLoad()
        awaitMain { "loaded" in listener.events }
        ad.show(CloudXAdapterShowParams(Robolectric.buildActivity(Activity::class.java).get()))
        // A controller rather than the activity is returned, so each close block can move the
        // activity through pause, stop, start and resume.
        val screen = startedActivityController(MraidAdActivity::class.java)
        awaitMain { "displayed" in listener.events }
        close(screen, webView)
        awaitMain { "hidden" in listener.events }
        return listener.events
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every task due by then;
     * the renderer's delays are timed against this clock, not the wall clock.
     */
    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Depth-first traversal that yields the view itself before its children.
     */
    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.descendants() } ?: emptySequence())

    /**
     * A host-lookup failure, as the WebView reports it for an unresolvable name.
     */
    private object NetworkError : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private companion object {
        /**
         * The markup's link and the OPEN call point at the same landing URL, the one the open
         * assertions check.
         */
        const val MARKUP = "<div id=\"ad\"><a href=\"https://click.test/landing\">Ad</a></div>"
        const val CLOSE = """{"action":"close"}"""
        const val OPEN = """{"action":"open","url":"https://click.test/landing"}"""
    }
}

/** Records adapter callbacks in order. */
internal open class AdRecorder : CloudXAdapterErrorListener {
    /**
     * Appended to as callbacks arrive; tests read it inside awaitMain or after waiting for the
     * final event.
     */
    val events = mutableListOf<String>()

    override fun onAdError(cloudXError: CloudXError, adapterInfo: Bundle?) {
        events += "error"
    }
}

internal class BannerRecorder : AdRecorder(), CloudXAdViewAdapterListener {
    /**
     * Holds the view from the last onAdLoaded, so tests can check it is the renderer's WebView.
     */
    var loadedView: View? = null

    override fun onAdLoaded(view: View, adapterInfo: Bundle?) {
        loadedView = view
        events += "loaded"
    }

    override fun onAdDisplayed(adapterInfo: Bundle?) { events += "displayed" }
    override fun onAdImpression(adapterInfo: Bundle?) { events += "impression" }
    override fun onAdClicked(adapterInfo: Bundle?) { events += "clicked" }
    override fun onAdHidden(adapterInfo: Bundle?) { events += "hidden" }
}

internal class InterstitialRecorder : AdRecorder(), CloudXInterstitialAdapterListener {
    override fun onAdLoaded(adapterInfo: Bundle?) { events += "loaded" }
    override fun onAdDisplayed(adapterInfo: Bundle?) { events += "displayed" }
    override fun onAdImpression(adapterInfo: Bundle?) { events += "impression" }
    override fun onAdClicked(adapterInfo: Bundle?) { events += "clicked" }
    override fun onAdHidden(adapterInfo: Bundle?) { events += "hidden" }
}

internal class RewardedRecorder : AdRecorder(), CloudXRewardedAdapterListener {
    override fun onAdLoaded(adapterInfo: Bundle?) { events += "loaded" }
    override fun onAdDisplayed(adapterInfo: Bundle?) { events += "displayed" }
    override fun onAdImpression(adapterInfo: Bundle?) { events += "impression" }
    override fun onAdClicked(adapterInfo: Bundle?) { events += "clicked" }
    override fun onAdHidden(adapterInfo: Bundle?) { events += "hidden" }
    override fun onUserRewarded(reward: CloudXReward, adapterInfo: Bundle?) { events += "rewarded" }
}

/**
 * Passed to every rewarded ad the tests create; the assertions check only the "rewarded" callback,
 * not the amount or label.
 */
internal val REWARD = object : CloudXReward {
    override val amount = 10
    override val label = "coins"
}

/** Records renderer telemetry as (metric, reason, errorCode). */
internal class RecordingTelemetry : RendererTelemetry {
    /**
     * A copy-on-write list, so has() can iterate while the renderer is still recording.
     */
    val events = CopyOnWriteArrayList<Triple<String, String?, Int?>>()

    override fun track(metricName: String, reason: String?, domain: String?, errorCode: Int?, value: Long?) {
        events += Triple(metricName, reason, errorCode)
    }

    /**
     * A null reason matches any reason, so a caller can check for the metric alone.
     */
    fun has(metricName: String, reason: String? = null) =
        events.any { it.first == metricName && (reason == null || it.second == reason) }
}

