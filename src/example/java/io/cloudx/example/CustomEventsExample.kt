package io.cloudx.example

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import belvirex.pop.bubblegames.customads.RefinedFullscreenAdView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the Google Mobile Ads SDK's part for the game's custom events, with its stand-in: creates
 * each custom event by the class name an ad-server line item names, initializes it with an
 * Activity and a banner configuration, loads a banner and prints the result and the view. Then
 * fills a small full-screen native ad frame, as a game screen would, shows it and runs its close
 * countdown. Robolectric is the Android host.
 *
 *     mvn -B test -Dtest=CustomEventsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class CustomEventsExample {

    private fun say(line: String) = println("[custom events] $line")

    /** The game's full-screen native ad: a media view, a headline and a "Play" button. */
    private class GameOverAdScreen(context: Context) : RefinedFullscreenAdView(context) {
        lateinit var headline: TextView
        lateinit var cta: Button

        val closeButton: View get() = closeButtonView

        override fun onCreateContent() {
            val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            addView(column)
            column.addView(MediaView(context).also { setMediaView(it) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            headline = TextView(context).also { column.addView(it); setHeadlineView(it) }
            val glow = View(context).apply { background = GlowPillDrawable(COLOR_ACCENT_GOLD, resources.displayMetrics.density, 24f) }
            addView(glow, 1, 1)
            cta = Button(context).also { column.addView(it); setCallToActionView(it) }
            installCtaAttention(cta, glow)
        }

        override fun bind(nativeAd: NativeAd) {
            headline.text = "Bubble Blast Saga"
            cta.text = "Play"
            setNativeAd(nativeAd)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banners = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(banners)

        for (suffix in listOf("", "1", "2", "3")) {
            val className = "belvirex.pop.bubblegames.customads.LDAdmobCustomEventBanner_GAM$suffix"
            val name = className.substringAfterLast('.')
            val event = Class.forName(className).getDeclaredConstructor().newInstance() as Adapter
            val parameters = Bundle().apply { putString("parameter", "/6499/example/banner$suffix") }
            say("$name: created by class name")

            event.initialize(activity, object : InitializationCompleteCallback {
                override fun onInitializationSucceeded() = say("$name: initialized")
                override fun onInitializationFailed(error: String) = say("$name: initialization failed: $error")
            }, listOf(MediationConfiguration(AdFormat.BANNER, parameters)))

            event.loadBannerAd(MediationBannerAdConfiguration(activity, parameters),
                object : MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> {
                    override fun onSuccess(mediationAd: MediationBannerAd): MediationBannerAdCallback {
                        val view = mediationAd.view
                        banners.addView(view)
                        say("$name: banner loaded; view ${view.javaClass.name}, in the layout: ${view.parent === banners}")
                        return object : MediationBannerAdCallback {}
                    }

                    override fun onFailure(adError: AdError) = say("$name: banner failed to load: $adError")
                })
        }

        val screen = GameOverAdScreen(activity)
        val callback = object : RefinedFullscreenAdView.Callback {
            override fun onCtaClicked() = say("full screen: call to action clicked")
            override fun onCloseClicked() = say("full screen: close clicked")
        }
        // The frame reports the close itself; the game reports its own call to action.
        screen.setCallback(callback)
        screen.cta.setOnClickListener { callback.onCtaClicked() }
        screen.bind(object : NativeAd() {})
        activity.setContentView(screen)
        say("full screen: shown with headline \"${screen.headline.text}\" and button \"${screen.cta.text}\"")
        screen.startCountdown(3) { say("full screen: countdown ended, close button shown") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        screen.cta.performClick()
        screen.closeButton.performClick()
    }
}
