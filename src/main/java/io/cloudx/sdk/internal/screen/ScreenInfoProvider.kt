/*
 * Reports the display's pixel size and density from the context's resources, read fresh on each
 * call; instance returns the provider held by a ContextSingleton built from the constructor.
 */
package io.cloudx.sdk.internal.screen

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/** The display size and density, read from the current display metrics on each call. */
internal class ScreenInfoProvider(private val context: Context) {

    fun getScreenInfo(): ScreenInfo {
        // widthPixels and heightPixels follow the current orientation, so they swap when the
        // device rotates.
        val metrics = context.resources.displayMetrics
        return ScreenInfo(
            widthPx = metrics.widthPixels,
            heightPx = metrics.heightPixels,
            densityDpi = metrics.densityDpi,
            density = metrics.density,
        )
    }

    companion object {
        private val singleton = ContextSingleton(::ScreenInfoProvider)

        fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
    }
}

internal data class ScreenInfo(val widthPx: Int, val heightPx: Int, val densityDpi: Int, val density: Float)
