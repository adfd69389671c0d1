/*
 * A full-size overlay with a dimmed backdrop and a large white indeterminate spinner centred in
 * it.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

internal class LoadingOverlay(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(BACKDROP_COLOR)
        addView(
            ProgressBar(context, null, android.R.attr.progressBarStyleLarge).apply {
                indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            },
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    companion object {
        /**
         * An alpha of 179 out of 255 gives black at about 70 percent opacity, so the content
         * beneath still shows faintly.
         */
        private val BACKDROP_COLOR = Color.argb(179, 0, 0, 0)
    }
}
