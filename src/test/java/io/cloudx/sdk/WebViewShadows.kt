package io.cloudx.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.internal.renderer.DEFAULT_BASE_URL
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/*
 * The SDK's renderers under Robolectric. Robolectric's WebView runs no page, has no androidx.webkit
 * support and no size, so a test class that renders MRAID or VAST declares
 *
 *   @Config(
 *       instrumentedPackages = ["androidx.webkit"],
 *       shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowMeasuredWebView::class],
 *   )
 *
 * calls ShadowWebViewCompat.reset() in @After, and plays the page's part itself: finishPageLoad /
 * finishMraidPageLoad once the renderer has started its load, postFromPage for what the page's
 * script sends (MRAID calls, VAST player events), startedActivity for MraidAdActivity/VastAdActivity.
 */

/** androidx.webkit feature checks ask the WebView provider, which Robolectric lacks: all supported. */
@Implements(WebViewFeature::class, isInAndroidSdk = false)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = true
    }
}

/** Keeps the document-start scripts (the MRAID runtime) and the web message listeners (the bridges), per WebView. */
@Implements(WebViewCompat::class, isInAndroidSdk = false)
class ShadowWebViewCompat {
    companion object {
        val scripts = LinkedHashMap<WebView, String>()
        val listeners = HashMap<WebView, WebViewCompat.WebMessageListener>()
        internal val finished = HashSet<WebView>()

        fun reset() {
            scripts.clear()
            listeners.clear()
            finished.clear()
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(
            webView: WebView,
            script: String,
            allowedOriginRules: Set<String>,
        ): ScriptHandler {
            scripts[webView] = script
            return ScriptHandler { scripts.remove(webView) }
        }

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            listeners[webView] = listener
        }
    }
}

/**
 * Robolectric's WebView has no engine to measure and place it, so it stays 0x0 and never counts as
 * viewable (no impression): it is measured and placed as a plain view. It also keeps every script the
 * SDK evaluates in the page ([evaluatedJavascript]).
 */
@Implements(WebView::class)
class ShadowMeasuredWebView : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView

    val evaluated = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        evaluated += script.orEmpty()
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = webView.PrivateAccess()
        .setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        webView.PrivateAccess().super_setFrame(left, top, right, bottom)
}

/** Every script the SDK has evaluated in [webView]'s page, in order. */
fun evaluatedJavascript(webView: WebView): List<String> = Shadow.extract<ShadowMeasuredWebView>(webView).evaluated

/** Plays the page's part once the renderer has loaded markup into [webView]: the load finishes. */
fun finishPageLoad(webView: WebView) {
    awaitMain { shadowOf(webView).lastLoadDataWithBaseURL != null }
    webView.webViewClient.onPageFinished(webView, DEFAULT_BASE_URL)
    ShadowWebViewCompat.finished += webView
}

/** Waits for the next MRAID WebView (one given the MRAID runtime), finishes its page load and returns it. */
fun finishMraidPageLoad(): WebView {
    var webView: WebView? = null
    awaitMain {
        webView = ShadowWebViewCompat.scripts.keys.firstOrNull { it !in ShadowWebViewCompat.finished }
        webView != null
    }
    return webView!!.also(::finishPageLoad)
}

/** Waits for the VAST renderer's next player page (a VastWebView given the player bridge) and finishes its load. */
fun finishVastPageLoad(): WebView {
    var webView: WebView? = null
    awaitMain {
        webView = ShadowWebViewCompat.listeners.keys.firstOrNull { it is VastWebView && it !in ShadowWebViewCompat.finished }
        webView != null
    }
    return webView!!.also(::finishPageLoad)
}

/** Plays the player page's part while its video of [seconds] plays to its end. */
fun playVastVideoToEnd(webView: WebView, seconds: Int) {
    postFromPage(webView, """{"event":"playing"}""")
    for (second in 1..seconds) {
        postFromPage(webView, """{"event":"timeupdate","position":$second,"duration":$seconds}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }
    postFromPage(webView, """{"event":"ended"}""")
}

/** The close button VastAdActivity shows once its ad may be closed. */
fun vastCloseButton(player: Activity): View {
    val close = ArrayList<View>()
    awaitMain {
        player.window.decorView.findViewsWithText(close, "Close ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        close.isNotEmpty()
    }
    return close.single()
}

/** What the page's script posts to the renderer's bridge: an MRAID call or a VAST player event (JSON). */
fun postFromPage(webView: WebView, message: String) {
    ShadowWebViewCompat.listeners.getValue(webView)
        .onPostMessage(webView, WebMessageCompat(message), Uri.parse(DEFAULT_BASE_URL), true, NoReply)
}

private object NoReply : JavaScriptReplyProxy() {
    override fun postMessage(message: String) = Unit
    override fun postMessage(message: ByteArray) = Unit
}

/** The next activity the SDK starts, which must be a [type]; Robolectric creates and shows it. */
fun <A : Activity> startedActivity(type: Class<A>): A = startedActivityController(type).get()

/** As [startedActivity], giving the controller that moves the activity through its lifecycle. */
fun <A : Activity> startedActivityController(type: Class<A>): ActivityController<A> {
    var intent: Intent? = null
    awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
    assertEquals(type.name, intent!!.component?.className)
    return Robolectric.buildActivity(type, intent).setup()
}

/** A request the WebView would hand its client. */
fun webRequest(url: String, mainFrame: Boolean = false, headers: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = mainFrame
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }
