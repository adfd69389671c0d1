/*
 * Robolectric tests for the game's four LDAdmobCustomEventBanner_GAM custom events and for a
 * RefinedFullscreenAdView subclass. Each custom event is built by reflection and driven through
 * Adapter.initialize and loadBannerAd; the callbacks write into local variables, and the helpers
 * read them straight after the call, so the tests depend on the callbacks firing synchronously.
 * The fullscreen tests check that views the subclass adds end up inside the inner native ad view,
 * and that the countdown, which runs on the main looper, swaps the countdown text for the close
 * button.
 */
package belvirex.pop.bubblegames.customads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The game's own ad classes: the four custom events as the Google Mobile Ads SDK (its stand-in)
 * drives them, and a full-screen native frame filled by a small subclass as a game screen would.
 */
@RunWith(RobolectricTestRunner::class)
class CustomAdsTest {

    /**
     * setup() takes the activity through create, start and resume, so it is a live Activity
     * context for initialization and banner loads; JUnit builds a new one for each test.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs [job] on a fresh instance of each custom event, created by class name as GMA does. */
    private fun forEachCustomEvent(job: (String, Adapter) -> Unit) {
        for (suffix in listOf("", "1", "2", "3")) {
            // The suffixes give four class names, for example LDAdmobCustomEventBanner_GAM2 for
            // "2"; every assertion carries this name, so a failure identifies the class.
            val name = "LDAdmobCustomEventBanner_GAM$suffix"
            // A class that is missing or is not an Adapter throws here and fails the test before
            // any assertion runs.
            job(name, Class.forName("belvirex.pop.bubblegames.customads.$name").getDeclaredConstructor().newInstance() as Adapter)
        }
    }

    /**
     * The custom events read the ad unit id from the "parameter" key; passing null stores a null
     * value under that key rather than omitting it.
     */
    private fun parameter(adUnitId: String?) = Bundle().apply { putString("parameter", adUnitId) }

    /** Initializes [event]; returns "succeeded" or the failure text. */
    private fun initialize(event: Adapter, context: Context, configs: List<MediationConfiguration>): String {
        // The value stays "no callback" if initialize returns without calling either callback, and
        // that text then shows up in the failed assertion.
        var result = "no callback"
        event.initialize(context, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() {
                result = "succeeded"
            }

            override fun onInitializationFailed(error: String) {
                result = error
            }
        }, configs)
        return result
    }

    /** Loads a banner of [adUnitId]; returns the banner handed back, or the error. */
    private fun loadBanner(event: Adapter, adUnitId: String?): Any? {
        // Null means neither callback fired before loadBanner returned.
        var result: Any? = null
        event.loadBannerAd(MediationBannerAdConfiguration(activity, parameter(adUnitId)),
            object : MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> {
                override fun onSuccess(mediationAd: MediationBannerAd): MediationBannerAdCallback {
                    result = mediationAd
                    // onSuccess must hand back a banner callback; an object with no overrides is
                    // enough because no test looks at later banner events.
                    return object : MediationBannerAdCallback {}
                }

                override fun onFailure(adError: AdError) {
                    result = adError
                }
            })
        return result
    }

    @Test
    fun eachCustomEventInitializesOnlyWithAnActivityAndABannerConfiguration() = forEachCustomEvent { name, event ->
        val banner = MediationConfiguration(AdFormat.BANNER, parameter("/1/banner"))
        val interstitial = MediationConfiguration(AdFormat.INTERSTITIAL, parameter("/1/interstitial"))
        // The banner config comes second in the list, so success does not depend on its position,
        // and the interstitial config beside it does no harm.
        assertEquals(name, "succeeded", initialize(event, activity, listOf(interstitial, banner)))
        // A banner config alone is not enough: with the application context initialization fails
        // with the same text as when the banner config is missing.
        assertEquals(name, "Sample SDK requires an Activity context to initialize",
            initialize(event, RuntimeEnvironment.getApplication(), listOf(banner)))
        assertEquals(name, "Sample SDK requires an Activity context to initialize",
            initialize(event, activity, listOf(interstitial)))
    }

    @Test
    fun eachCustomEventLoadsABannerAndHandsBackItsView() = forEachCustomEvent { name, event ->
        assertSame(name, event, loadBanner(event, "/1/banner"))
        val view = (event as MediationBannerAd).view
        assertTrue(name, view is AdManagerAdView)
        // The next load reuses the same view.
        assertSame(name, event, loadBanner(event, "/1/banner"))
        assertSame(name, view, event.view)
    }

    @Test
    fun eachCustomEventReportsALoadFailure() = forEachCustomEvent { name, event ->
        // The Ad Manager view's failure, and the custom event's own for an empty or missing id.
        assertEquals(name, "Invalid request: missing ad unit id", (loadBanner(event, " ") as AdError).message)
        assertEquals(name, "Missing ad unit id", (loadBanner(event, "") as AdError).message)
        assertEquals(name, "Missing ad unit id", (loadBanner(event, null) as AdError).message)
    }

    @Test
    fun eachCustomEventIsDestroyedAndBuildsANewViewOnTheNextLoad() = forEachCustomEvent { name, event ->
        loadBanner(event, "/1/banner")
        val first = (event as MediationBannerAd).view
        // onDestroy is invoked by reflection because the Adapter type used here does not declare
        // it.
        event.javaClass.getMethod("onDestroy").invoke(event)
        assertNull(name, event.view)
        assertSame(name, event, loadBanner(event, "/1/banner"))
        // After destroy, the view is null until the next load builds a new AdManagerAdView.
        assertNotSame(name, first, event.view)
    }

    /** A game's full-screen native ad: media, headline and a call to action with a glow. */
    private class GameAdScreen(context: Context) : RefinedFullscreenAdView(context) {
        lateinit var media: MediaView
        lateinit var headline: TextView
        lateinit var cta: Button

        /**
         * These expose the base class's views so the tests can reach them.
         */
        val innerNativeAdView get() = nativeAdView
        val closeButton get() = closeButtonView
        val countdown get() = countdownTextView

        // Runs inside the base constructor, so it sets lateinit fields only.
        override fun onCreateContent() {
            // Each view is added to the frame itself, yet the routing test finds its parent is the
            // inner native ad view, so the base class redirects addView.
            media = MediaView(context).also { addView(it); setMediaView(it) }
            headline = TextView(context).also { addView(it); setHeadlineView(it) }
            val glow = View(context).also { addView(it) }
            cta = Button(context).also { addView(it); setCallToActionView(it) }
            // The glow is added to the layout but registered as no asset; installCtaAttention ties
            // it to the call to action.
            installCtaAttention(cta, glow)
        }

        override fun bind(nativeAd: NativeAd) {
            headline.text = "Bubble Blast"
            cta.text = "Play"
            // The texts are set before the ad is handed to the native ad view.
            setNativeAd(nativeAd)
        }
    }

    @Test
    fun fullscreenFrameRoutesTheSubclassViewsIntoTheNativeAdView() {
        val screen = GameAdScreen(activity)
        val inner = screen.innerNativeAdView
        // The frame holds exactly one child, the inner NativeAdView, and every other view sits
        // beneath it.
        assertEquals(1, screen.childCount)
        assertSame(inner, screen.getChildAt(0))
        for (view in listOf(screen.media, screen.headline, screen.cta, screen.closeButton, screen.countdown)) {
            assertSame(inner, view.parent)
        }
        assertSame(screen.media, inner.mediaView)
        assertSame(screen.headline, inner.headlineView)
        assertSame(screen.cta, inner.callToActionView)
        // The AdChoices view belongs to the base class, not the subclass, and is placed in the
        // inner view too.
        assertSame(inner, inner.adChoicesView.parent)

        // An empty NativeAd subclass is enough because bind only sets fixed texts and passes the
        // ad on.
        val ad = object : NativeAd() {}
        screen.bind(ad)
        assertSame(ad, inner.nativeAd)
        var closes = 0
        screen.setCallback(object : RefinedFullscreenAdView.Callback {
            override fun onCtaClicked() = Unit
            override fun onCloseClicked() {
                closes++
            }
        })
        // The base class's close button reports to the registered callback, once for each click.
        screen.closeButton.performClick()
        assertEquals(1, closes)
    }

    @Test
    fun fullscreenFrameCountsDownToItsCloseButtonAndEndsTheCountdownWhenAsked() {
        val screen = GameAdScreen(activity)
        // The countdown ticks on the main looper, so idleFor moves it on without real waiting.
        val looper = shadowOf(Looper.getMainLooper())
        var ends = 0
        // For 3 seconds, "3" shows at once, "2" after 1 s, and at 3 s the listener runs and the
        // close button replaces the countdown.
        screen.startCountdown(3) { ends++ }
        assertEquals(View.INVISIBLE, screen.closeButton.visibility)
        assertEquals(View.VISIBLE, screen.countdown.visibility)
        assertEquals("3", screen.countdown.text.toString())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("2", screen.countdown.text.toString())
        // These 2 more seconds bring the total to 3 s, when the countdown ends.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(1, ends)
        assertEquals(View.VISIBLE, screen.closeButton.visibility)
        assertEquals(View.INVISIBLE, screen.countdown.visibility)

        // Ended early, the timer stops: the listener hears it once, not again at the end.
        screen.startCountdown(5) { ends++ }
        // endCountdown calls the listener at once and shows the close button; the 5 s idle that
        // follows proves no later tick calls it again.
        screen.endCountdown()
        assertEquals(2, ends)
        assertEquals(View.VISIBLE, screen.closeButton.visibility)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(2, ends)
    }
}
