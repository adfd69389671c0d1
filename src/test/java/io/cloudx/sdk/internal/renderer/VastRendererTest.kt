/*
 * Drives VAST video ads end to end under Robolectric. Most tests build an ad, load it, play the
 * player page's side by posting page messages, tap overlay controls found by content description,
 * and then check listener events, telemetry and the URLs the local HTTP client was asked for. The
 * engine helper wires the wrapper resolver, media downloader and event tracker to one client, so
 * requested records wrappers, media and beacons in call order. State belongs to each test
 * instance: responses and requested start empty, and each ad the helpers build is queued in
 * destroyables for tearDown. Within a test the order of response setups matters, because later
 * steps see every entry set before them.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.os.Looper
import android.view.View
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.ShadowMeasuredWebView
import io.cloudx.sdk.ShadowWebViewCompat
import io.cloudx.sdk.ShadowWebViewFeature
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.awaitMain
import io.cloudx.sdk.finishPageLoad
import io.cloudx.sdk.internal.bid.CreativeType
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.initialization.CloudXRendererFactorySet
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastBidRewarded
import io.cloudx.sdk.internal.renderer.vast.VastDocument
import io.cloudx.sdk.internal.renderer.vast.VastEventTracker
import io.cloudx.sdk.internal.renderer.vast.VastFullscreenAd
import io.cloudx.sdk.internal.renderer.vast.VastParser
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import io.cloudx.sdk.internal.renderer.vast.VastWrapperResolver
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.toVastErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.postFromPage
import io.cloudx.sdk.startedActivity
import io.cloudx.sdk.webRequest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * VAST video in VastAdActivity: wrapper resolution, media, playback tracking, reward, click-through,
 * skip, end card and close; VAST failures; media selection. The renderer fetches wrappers, media and
 * beacons over HTTPS only, so its resolver, downloader and tracker get [client], whose interceptor
 * answers locally from [responses] (404 for anything else) and records every request in [requested].
 * The page's part (load finished, player events) is played under the WebView shadows of
 * WebViewShadows.kt.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.webkit"],
    shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowMeasuredWebView::class],
)
class VastRendererTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Filled before the ad loads; a test can replace or remove an entry mid-test to change what
     * the next fetch sees, as the failure test does.
     */
    private val responses = ConcurrentHashMap<String, String>()
    /**
     * Kept in request order; tests compare it as an exact list or by size, so a fetch that fires
     * early or twice shows up.
     */
    private val requested = CopyOnWriteArrayList<String>()
    /**
     * Every response is built here and no network call is made; both collections are concurrent,
     * so the interceptor can read and append from whichever thread runs the call while the test
     * thread reads them.
     */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.toString()
        requested += url
        val body = responses[url]
        // A known URL gives 200 with its body; any other gives 404 with an empty body, which the
        // tests use to make a media file or wrapper target unreachable. The type is text/xml even
        // for media bytes.
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
            .code(if (body != null) 200 else 404).message("local")
            .body((body ?: "").toResponseBody("text/xml".toMediaType())).build()
    }.build()
    private val telemetry = RecordingTelemetry()
    /**
     * Destroy callbacks of each ad built by rewardedAd and interstitialAd, plus the factory-built
     * ad, run in tearDown so no ad outlives its test.
     */
    private val destroyables = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        destroyables.forEach { it() }
        ShadowWebViewCompat.reset()
        CloudX.deinitialize()
    }

    /** The engine VastBidRewarded / VastBidInterstitial build for the renderer factory, fetching through [client]. */
    private fun engine(adm: String, webView: VastWebView, rewarded: Boolean) = { listener: FullscreenAd.Listener ->
        VastFullscreenAd(
            context, adm, webView, null, rewarded, OMID, listener, telemetry,
            resolver = VastWrapperResolver(VastParser(), client),
            downloader = VastMediaDownloader(VastMediaCache.forContext(context), client),
            createEventTracker = { scope -> VastEventTracker(client, scope, telemetry) },
        )
    }

    /**
     * Builds a rewarded ad whose fullscreen engine fetches through the local client; the same adm
     * goes to both the ad and its engine.
     */
    private fun rewardedAd(adm: String, listener: RewardedRecorder, webView: VastWebView) = VastBidRewarded(
        context, adm, webView, null, OMID, REWARD, listener, telemetry, TimeProviderService(),
        createFullscreenAd = engine(adm, webView, rewarded = true),
    ).also { destroyables += it::destroy }

    /**
     * Same wiring as rewardedAd, with rewarded = false and no reward argument.
     */
    private fun interstitialAd(adm: String, listener: InterstitialRecorder, webView: VastWebView) = VastBidInterstitial(
        context, adm, webView, null, OMID, listener, telemetry, TimeProviderService(),
        createFullscreenAd = engine(adm, webView, rewarded = false),
    ).also { destroyables += it::destroy }

    /** Loads the ad through [load] and plays the player page's part of it: the page finishes loading. */
    private fun load(webView: VastWebView, listener: AdRecorder, load: (CloudXAdapterLoadParams) -> Unit) {
        // The load call starts resolving and fetching; finishPageLoad then plays the page
        // finishing, and the helper returns only once the listener has recorded loaded.
        load(CloudXAdapterLoadParams())
        finishPageLoad(webView)
        awaitMain { "loaded" in listener.events }
    }

    /** Shows the ad through [show]; returns the VastAdActivity it is shown in. */
    private fun show(listener: AdRecorder, show: (CloudXAdapterShowParams) -> Unit): Activity {
        // The host Activity comes from Robolectric's builder without being started; the ad starts
        // its own VastAdActivity, which startedActivity picks up.
        show(CloudXAdapterShowParams(Robolectric.buildActivity(Activity::class.java).get()))
        // Returns only after displayed is recorded, so callers can post player events to an ad
        // that is showing.
        return startedActivity(VastAdActivity::class.java).also { awaitMain { "displayed" in listener.events } }
    }

    /** The player page's events while the video plays through [seconds] of [duration] seconds. */
    private fun play(webView: VastWebView, seconds: IntRange, duration: Int) {
        // The playing event comes first, then one timeupdate for each value in seconds, each
        // followed by 250 ms of main-looper time so the renderer handles it before the next. For
        // example 1..8 with duration 8 sends positions 1 to 8 of an 8 s video.
        postFromPage(webView, """{"event":"playing"}""")
        for (second in seconds) {
            postFromPage(webView, """{"event":"timeupdate","position":$second,"duration":$duration}""")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
    }

    /** The overlay controls described as [description] that are shown. */
    private fun Activity.shown(description: String) = ArrayList<View>().also {
        // Collects the views whose content description matches; the list is empty while the
        // control is hidden, which is how the skip test checks that Skip ad has not appeared yet.
        window.decorView.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }

    /** Waits for the overlay control described as [description] to show, then taps it. */
    private fun Activity.tap(description: String) {
        awaitMain { shown(description).isNotEmpty() }
        // single() fails the test if the description matches no view or more than one.
        shown(description).single().performClick()
    }

    @Test
    fun rewardedVideoResolvesItsWrapperPlaysWithItsTrackingAndRewardsOnClose() {
        // The adm is the wrapper, whose VASTAdTagURI points at INLINE_URL, and that inline ad
        // names MEDIA_URL as its only media file.
        responses[INLINE_URL] = inline(MP4_720P)
        responses[MEDIA_URL] = MEDIA_BYTES
        val listener = RewardedRecorder()
        val webView = VastWebView(context, telemetry)
        val ad = rewardedAd(WRAPPER, listener, webView)
        load(webView, listener, ad::load)
        // Loading fetched exactly the inline document and then the media file, in that order, and
        // no tracking beacon before show.
        assertEquals(listOf(INLINE_URL, MEDIA_URL), requested)
        // The player page asks the WebView's own origin for the downloaded file, by byte range.
        val mediaSrc = Regex("https://appassets\\.androidplatform\\.net/cloudx-vast/[\\w.-]+")
            .find(shadowOf(webView).lastLoadDataWithBaseURL.data)!!.value
        // MEDIA_BYTES is 17 bytes; the inclusive range 4-9 covers bytes 4 through 9, the word
        // really, answered as 206 Partial Content.
        val range = webRequest(mediaSrc, headers = mapOf("Range" to "bytes=4-9"))
        val slice = webView.webViewClient.shouldInterceptRequest(webView, range)!!
        assertEquals(206, slice.statusCode)
        assertEquals("really", slice.data.readBytes().decodeToString())
        // A range that starts at byte 100, past the end of the 17-byte file, is refused with 416.
        val pastTheEnd = webRequest(mediaSrc, headers = mapOf("Range" to "bytes=100-"))
        assertEquals(416, webView.webViewClient.shouldInterceptRequest(webView, pastTheEnd)!!.statusCode)
        // Only the downloaded file is served under that path; any other name there gives 404.
        val otherFile = webRequest(mediaSrc.substringBeforeLast('/') + "/other.mp4")
        assertEquals(404, webView.webViewClient.shouldInterceptRequest(webView, otherFile)!!.statusCode)

        val activity = show(listener, ad::show)
        // Eight one-second updates of an 8 s video pass the quartile points at 2, 4 and 6 s and
        // reach the end before ended is posted.
        play(webView, 1..8, duration = 8)
        postFromPage(webView, """{"event":"ended"}""")
        activity.tap("Close ad")
        awaitMain { "hidden" in listener.events }
        assertEquals(listOf("loaded", "displayed", "impression", "rewarded", "hidden"), listener.events)

        // The wrapper's and the inline ad's trackers for the same event both fire; the inline
        // start URL has its [CONTENTPLAYHEAD] macro replaced by the playhead 00:00:00.000,
        // URL-encoded.
        val beacons = listOf(
            "https://t.test/wrapper-imp", "https://t.test/inline-imp",
            "https://t.test/wrapper-start", "https://t.test/inline-start?t=00%3A00%3A00.000",
            "https://t.test/firstQuartile", "https://t.test/midpoint", "https://t.test/thirdQuartile",
            "https://t.test/complete", "https://t.test/wrapper-complete",
        )
        awaitMain { requested.containsAll(beacons) }
        // Two fetches from load plus nine beacons: each beacon fires exactly once and the http
        // start tracker adds no request.
        assertEquals(2 + beacons.size, requested.size)
        // The wrapper's plain-http tracker is dropped, never requested.
        assertTrue(telemetry.has("renderer_vast_tracker_dropped", "https_required"))
    }

    @Test
    fun interstitialClicksThroughSkipsAtItsSkipOffsetToTheEndCardThenCloses() {
        responses[MEDIA_URL] = MEDIA_BYTES
        val listener = InterstitialRecorder()
        val webView = VastWebView(context, telemetry)
        // Here the adm is the inline ad itself, with an HTML companion as its end card, so no
        // wrapper is resolved.
        val ad = interstitialAd(inline(MP4_720P, HTML_COMPANION), listener, webView)
        load(webView, listener, ad::load)
        val activity = show(listener, ad::show)
        // The page reports an unknown duration as 0: no quartile fires yet.
        play(webView, 1..1, duration = 0)
        // skipoffset 00:00:05: skip shows once the video reaches 5 s.
        play(webView, 1..4, duration = 8)
        // After position 4 of 8 the skip control is still hidden, because skipoffset is 5 s.
        assertTrue(activity.shown("Skip ad").isEmpty())
        // The CTA opens the video's click-through outside the app and fires its click tracking.
        activity.tap("Learn More")
        // The click-through is started as an Android activity with the URL as its data.
        assertEquals("https://click.test/video", shadowOf(context).nextStartedActivity.dataString)
        // Position 5 reaches the 5 s skip offset, so Skip ad can now show.
        play(webView, 5..5, duration = 8)
        activity.tap("Skip ad")
        val beacons = listOf("https://t.test/click", "https://t.test/skip", "https://t.test/endcard-view")
        awaitMain { requested.containsAll(beacons) }
        // Skipping loaded the companion's HTML into the same WebView in place of the player page
        // and fired its creativeView tracker.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("End card"))
        // The end card's close shows after the close-button delay (5 s by default).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.tap("Close ad")
        awaitMain { "hidden" in listener.events }
        assertEquals(listOf("loaded", "displayed", "impression", "clicked", "hidden"), listener.events)
        // Playback stopped at 5 s of 8, before the 6 s third quartile, and was then skipped, so
        // neither thirdQuartile nor complete fires.
        assertTrue("https://t.test/complete" !in requested)
        assertTrue("https://t.test/thirdQuartile" !in requested)
    }

    @Test
    fun vastFailuresFailTheLoadWithTheirVastCode() {
        // Through the renderer factory: broken XML is VAST 100.
        val listener = InterstitialRecorder()
        // The adm is unclosed XML, so through the factory's VAST path the load fails at parsing
        // with VAST code 100.
        val ad = CloudXRendererFactorySet().interstitial
            .create(context, "<VAST version=\"3.0\"><Ad>", listener, CreativeType.VAST, null, telemetry, "bid-x", null)
        destroyables += ad::destroy
        ad.load(CloudXAdapterLoadParams())
        awaitMain { "error" in listener.events }
        assertTrue(Triple("renderer_load_failed", "initial_load_failure", 100) in telemetry.events)
        assertTrue(telemetry.has("renderer_vast_parse_error", "malformed_xml"))

        // Broken XML behind a wrapper: the wrapper's <Error> beacon fires with the code.
        responses[INLINE_URL] = "<VAST version=\"3.0\"><Ad><InLine>"
        val rewarded = RewardedRecorder()
        rewardedAd(WRAPPER, rewarded, VastWebView(context, telemetry)).load(CloudXAdapterLoadParams())
        awaitMain { "error" in rewarded.events && "https://t.test/wrapper-error?code=100" in requested }

        // The media file cannot be fetched (404): 401, reported to the <Error> URLs as well.
        responses[INLINE_URL] = inline(MP4_720P)
        val noMedia = RewardedRecorder()
        rewardedAd(WRAPPER, noMedia, VastWebView(context, telemetry)).load(CloudXAdapterLoadParams())
        awaitMain { "error" in noMedia.events && "https://t.test/wrapper-error?code=401" in requested }

        // The player fails while the ad shows: 405 to the <Error> URLs, and the ad closes.
        responses[MEDIA_URL] = MEDIA_BYTES
        val failing = RewardedRecorder()
        val webView = VastWebView(context, telemetry)
        val shown = rewardedAd(WRAPPER, failing, webView)
        load(webView, failing, shown::load)
        show(failing, shown::show)
        postFromPage(webView, """{"event":"error","code":3,"message":"MEDIA_ERR_DECODE"}""")
        awaitMain { "hidden" in failing.events && "https://t.test/wrapper-error?code=405" in requested }

        val resolver = VastWrapperResolver(VastParser(), client)
        // Calls the resolver directly and maps its failure to a VAST code; the cast fails the test
        // if resolve succeeds.
        fun codeOf(xml: String) = (runBlocking { resolver.resolve(xml) } as CXResult.Failure).error.toVastErrorCode()
        // A root that is not VAST gives 101, version 1.0 gives 102, a VAST with no Ad gives 303,
        // and an inline ad whose only media file is VPAID gives 403.
        assertEquals(101, codeOf("<Html/>"))
        assertEquals(102, codeOf("<VAST version=\"1.0\"/>"))
        assertEquals(303, codeOf("<VAST version=\"4.0\"/>"))
        assertEquals(403, codeOf(inline(VPAID_ONLY)))
        // More than 5 wrappers (here one that points at itself): 302.
        responses[INLINE_URL] = WRAPPER
        assertEquals(302, codeOf(WRAPPER))
        // A wrapper tag that answers with an HTTP error (here 404) is a wrapper error, 300.
        responses.remove(INLINE_URL)
        assertEquals(300, codeOf(WRAPPER))
    }

    @Test
    fun mediaSelectionPicksThePlayableHttpsFileThatFitsScreenAndConnection() {
        // MIXED_MEDIA lists, in order, VPAID, plain http, streaming, 1080p mp4, 360p webm and 720p
        // mp4.
        val mediaFiles = ((VastParser().parse(inline(MIXED_MEDIA)) as CXResult.Success).value
            as VastDocument.Inline).ad.linear.mediaFiles
        val on4g = VastMediaFileSelector.bitrateForConnection(ConnectionType.Mobile4g)
        // On a 1280x720 screen over 4G, the VPAID, http and streaming files are passed over and
        // the 720p file is picked ahead of the 1080p one.
        assertEquals(MEDIA_URL, VastMediaFileSelector.select(mediaFiles, 1280, 720, on4g)?.url)
        // Nothing fits a 2G connection: the lowest bitrate wins (minBitrate/maxBitrate give 800).
        val on2g = VastMediaFileSelector.bitrateForConnection(ConnectionType.Mobile2g)
        // Against 2000 for the 720p file and 6000 for the 1080p file, the webm's 800 is the lowest
        // of the eligible files.
        assertEquals("https://m.test/360p.webm", VastMediaFileSelector.select(mediaFiles, 1280, 720, on2g)?.url)
    }

    private companion object {
        const val INLINE_URL = "https://ads.test/inline.xml"
        const val MEDIA_URL = "https://m.test/720p.mp4"
        /**
         * Served as the media body; its 17 bytes are what the range checks count.
         */
        const val MEDIA_BYTES = "not really an mp4"

        val OMID = OmidCreativeInfo("bid-v", null)

        /**
         * Wraps the inline ad at INLINE_URL; it adds its own impression, start and complete
         * trackers plus an http start tracker, and its Error URL takes the code through
         * [ERRORCODE].
         */
        val WRAPPER = """
            <VAST version="3.0"><Ad id="w"><Wrapper>
              <VASTAdTagURI><![CDATA[$INLINE_URL]]></VASTAdTagURI>
              <Error>https://t.test/wrapper-error?code=[ERRORCODE]</Error>
              <Impression>https://t.test/wrapper-imp</Impression>
              <Creatives><Creative><Linear><TrackingEvents>
                <Tracking event="start">https://t.test/wrapper-start</Tracking>
                <Tracking event="start">http://t.test/plain-start</Tracking>
                <Tracking event="complete">https://t.test/wrapper-complete</Tracking>
              </TrackingEvents></Linear></Creative></Creatives>
            </Wrapper></Ad></VAST>
        """.trimIndent()

        /**
         * Progressive mp4 at 1280x720 and bitrate 2000, served from MEDIA_URL; the tests use it as
         * the inline ad's playable file.
         */
        const val MP4_720P =
            """<MediaFile type="video/mp4" delivery="progressive" width="1280" height="720" bitrate="2000">$MEDIA_URL</MediaFile>"""

        const val VPAID_ONLY =
            """<MediaFile type="application/javascript" apiFramework="VPAID" width="1280" height="720">https://m.test/vpaid.js</MediaFile>"""

        val MIXED_MEDIA = VPAID_ONLY + """
            <MediaFile type="video/mp4" delivery="progressive" width="1280" height="720" bitrate="1500">http://m.test/plain.mp4</MediaFile>
            <MediaFile type="video/mp4" delivery="streaming" width="1280" height="720" bitrate="1500">https://m.test/stream.mp4</MediaFile>
            <MediaFile type="video/mp4" delivery="progressive" width="1920" height="1080" bitrate="6000">https://m.test/1080p.mp4</MediaFile>
            <MediaFile type="video/webm" delivery="progressive" width="640" height="360" minBitrate="600" maxBitrate="1000">https://m.test/360p.webm</MediaFile>
        """ + MP4_720P

        /**
         * End card shown after skip; its creativeView tracker fires when it is displayed.
         */
        const val HTML_COMPANION = """<Creative><CompanionAds><Companion width="300" height="250">
              <HTMLResource><![CDATA[<p>End card</p>]]></HTMLResource>
              <TrackingEvents><Tracking event="creativeView">https://t.test/endcard-view</Tracking></TrackingEvents>
            </Companion></CompanionAds></Creative>"""

        /**
         * Builds a VAST 4.1 inline ad of 8 s, skippable at 5 s, with the given media files and an
         * optional companion creative after the linear one; all inline ads in these tests share
         * its trackers and click URLs.
         */
        fun inline(mediaFiles: String, companion: String = "") = """
            <VAST version="4.1"><Ad id="i"><InLine>
              <Impression>https://t.test/inline-imp</Impression>
              <Creatives><Creative><Linear skipoffset="00:00:05">
                <Duration>00:00:08</Duration>
                <TrackingEvents>
                  <Tracking event="start">https://t.test/inline-start?t=[CONTENTPLAYHEAD]</Tracking>
                  <Tracking event="firstQuartile">https://t.test/firstQuartile</Tracking>
                  <Tracking event="midpoint">https://t.test/midpoint</Tracking>
                  <Tracking event="thirdQuartile">https://t.test/thirdQuartile</Tracking>
                  <Tracking event="complete">https://t.test/complete</Tracking>
                  <Tracking event="skip">https://t.test/skip</Tracking>
                </TrackingEvents>
                <VideoClicks>
                  <ClickThrough>https://click.test/video</ClickThrough>
                  <ClickTracking>https://t.test/click</ClickTracking>
                </VideoClicks>
                <MediaFiles>$mediaFiles</MediaFiles>
              </Linear></Creative>$companion</Creatives>
            </InLine></Ad></VAST>
        """.trimIndent()
    }
}
