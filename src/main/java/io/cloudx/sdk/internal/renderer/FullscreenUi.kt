package io.cloudx.sdk.internal.renderer

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the view by the system bar and display cutout insets so its content stays clear of them.
 * The insets are consumed, so children receive none, and an inset pass is requested at once.
 */
internal fun View.padForSafeArea() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val mask = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        val bars = insets.getInsets(mask)
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        WindowInsetsCompat.CONSUMED
    }
    ViewCompat.requestApplyInsets(this)
}
