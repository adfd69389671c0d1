package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import com.iab.omid.library.cloudxio.ScriptInjector
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

/**
 * Open Measurement for one MRAID WebView: the OM SDK service script goes into the creative's HTML
 * before it loads, an HTML display session starts once the page has loaded, and the impression,
 * friendly obstructions and the end of the session are forwarded to it. Nothing here throws.
 */
internal class MraidOmidController(
    private val omidCreativeInfo: OmidCreativeInfo,
    private val omidManager: OmidManager,
    private val sessionFactory: OmidSessionFactory,
    private val rendererTelemetry: RendererTelemetry,
) {
    private var session: OmidAdSession? = null
    private var finished = false

    /** [html] with the OM SDK service script added, or unchanged when there is none or it fails. */
    fun injectInto(html: String): String {
        val script = omidManager.serviceScript ?: return html
        return try {
            ScriptInjector.injectScriptContentIntoHtml(script, html)
        } catch (e: Exception) {
            rendererTelemetry.track("method_renderer_omid_js_injection_failed", domain = e::class.java.name)
            html
        }
    }

    fun onPageFinished(webView: MraidWebView) {
        if (finished || session != null) return
        session = sessionFactory.htmlSession(webView, omidCreativeInfo, omidManager, rendererTelemetry)
    }

    fun fireImpression() {
        session?.fireImpression()
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        session?.addFriendlyObstruction(view, purpose, reason)
    }

    fun finish() {
        finished = true
        session?.finish()
        session = null
    }
}
