package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

/**
 * Shows a [VastPresentation] fullscreen. [present] suspends until the presentation ends; a throw
 * means the presentation failed, and cancellation is rethrown.
 */
internal interface VastPresenter {
    suspend fun present(context: Context, presentation: VastPresentation)
}

/** Presenter backed by [VastAdActivity]. */
internal fun vastAdActivityPresenter(companion: VastAdActivity.Companion): VastPresenter =
    VastPresenterAdapter(companion)

/** Dismisses the ad [VastAdActivity] currently shows; false when nothing was dismissed. */
internal fun vastAdActivityDismissal(companion: VastAdActivity.Companion): () -> Boolean =
    DismissCurrentAction(companion)
