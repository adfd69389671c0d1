package io.cloudx.sdk.internal.renderer.omid

import android.content.Context
import com.iab.omid.library.cloudxio.Omid
import com.iab.omid.library.cloudxio.adsession.Partner
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Process-wide OM SDK state: activates the OM SDK on first use and holds the partner every session
 * is created for, and the OM SDK service script that HTML creatives get injected.
 */
internal class OmidManager(context: Context) {

    private val appContext: Context = context.applicationContext
    private val logger = CXLogger.forComponent("OmidManager")
    private var activated = false
    private var partner: Partner? = null

    /**
     * The OM SDK service script (asset [SERVICE_SCRIPT_ASSET]), or null when the app does not ship
     * it; then nothing is injected and measurement scripts must bring their own.
     */
    val serviceScript: String? by lazy {
        runCatching {
            appContext.assets.open(SERVICE_SCRIPT_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.onFailure { logger.d("OM SDK service script not bundled") }.getOrNull()
    }

    /**
     * The partner for a new session, activating the OM SDK first if needed; null (and reported on
     * [rendererTelemetry]) when activation or the partner fails.
     */
    @Synchronized
    fun partnerOrNull(rendererTelemetry: RendererTelemetry): Partner? {
        if (!activated) {
            runCatching { Omid.activate(appContext) }
                .onSuccess { activated = true }
                .onFailure {
                    logger.e("OM SDK activation failed", it)
                    rendererTelemetry.track("method_renderer_omid_activation_failed", domain = it::class.java.name)
                    return null
                }
        }
        partner?.let { return it }
        return runCatching { Partner.createPartner(PARTNER_NAME, PARTNER_VERSION) }
            .onFailure { logger.e("OM SDK partner could not be created", it) }
            .getOrNull()
            .also { created ->
                if (created == null) rendererTelemetry.track("method_renderer_omid_partner_missing")
                partner = created
            }
    }

    companion object {
        private const val PARTNER_NAME = "Cloudxio"
        private const val PARTNER_VERSION = "4.1.7"
        private const val SERVICE_SCRIPT_ASSET = "omsdk-v1.js"

        private val singleton = ContextSingleton(::OmidManager)

        fun instance(context: Context): OmidManager = singleton.get(context)
    }
}
