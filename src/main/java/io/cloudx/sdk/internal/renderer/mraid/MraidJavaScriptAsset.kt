package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import java.io.IOException

internal object MraidJavaScriptAsset {
    private const val ASSET_NAME = "cloudx_mraid.js"

    @Volatile
    private var cachedTemplate: String? = null

    /**
     * Loads the shared MRAID shim asset from the SDK bundle.
     *
     * The template is cached so repeated renderer creations do not hit `AssetManager` every time.
     */
    @Throws(IOException::class)
    fun load(context: Context): String {
        // This is a lock-free fast path. @Volatile makes a template cached by another thread
        // visible here.
        cachedTemplate?.let { return it }

        synchronized(this) {
            // Checking again under the lock means concurrent first callers read the asset only
            // once.
            cachedTemplate?.let { return it }

            // An IOException leaves the cache empty, so the next call tries again.
            val template = context.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use {
                it.readText()
            }
            cachedTemplate = template
            return template
        }
    }
}
