package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

/**
 * Loads [VastVideoHtml]'s template from `assets/cloudx_vast_video.html` once and
 * caches it for subsequent [VastVideoHtml.build] calls.
 */
internal object VastVideoHtmlAsset {

    private const val ASSET_NAME = "cloudx_vast_video.html"

    /**
     * Volatile so the unlocked fast path sees a template another thread stored.
     */
    @Volatile
    private var cachedTemplate: String? = null

    fun load(context: Context): String {
        cachedTemplate?.let { return it }

        return synchronized(this) {
            // Checked again under the lock so threads that waited reuse the text instead of
            // reading the asset again.
            cachedTemplate?.let { return it }

            context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
                .also { cachedTemplate = it }
        }
    }
}
