/*
 * Adapts the activity companion to VastPresenter, so presenting a VAST ad calls the companion's
 * show.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

internal class VastPresenterAdapter(
    private val companion: VastAdActivity.Companion
) : VastPresenter {
    override suspend fun present(context: Context, presentation: VastPresentation) {
        companion.show(context, presentation)
    }
}
