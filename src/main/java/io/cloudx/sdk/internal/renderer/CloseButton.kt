package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.widget.Button
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Round close button showing an X glyph on a translucent scrim.
 *
 * It can be hidden with [conceal], or hidden and revealed again after a delay with
 * [revealAfter]; [isCloseable] tells whether it is currently usable.
 */
internal class CloseButton(context: Context, onClose: () -> Unit) : Button(context) {

    /** Square pixel dimension of the button. */
    val sizePx: Int = CloseButtonMetrics.sizePx(context.resources.displayMetrics.density)

    /** Whether the button is currently shown and usable. */
    var isCloseable: Boolean = true
        private set

    init {
        text = GLYPH
        setTextColor(Color.WHITE)
        textSize = GLYPH_SIZE_SP
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        // Clearing the state list animator removes the default button's press elevation and
        // shadow.
        stateListAnimator = null
        val insetPx = CloseButtonMetrics.insetPx(context.resources.displayMetrics.density)
        // The inset shrinks the visible oval inside the view, so the tappable area (sizePx) is
        // larger than the drawn circle.
        background = InsetDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(SCRIM_COLOR)
            },
            insetPx,
            insetPx,
            insetPx,
            insetPx,
        )
        contentDescription = DESCRIPTION
        setOnClickListener { onClose() }
    }

    /**
     * Hide the button (keeping its layout space) and mark it non-functional.
     */
    fun conceal() {
        isCloseable = false
        // INVISIBLE rather than GONE keeps the layout space, so neighbouring views don't shift.
        visibility = INVISIBLE
    }

    /**
     * Hide the button now, then re-enable it after [duration]. A zero or negative [duration]
     * leaves the button unchanged.
     */
    fun revealAfter(duration: Duration, scope: CoroutineScope) {
        // Returns before any change, so a concealed button stays concealed.
        if (!duration.isPositive()) return
        isCloseable = false
        visibility = INVISIBLE
        // The reveal touches view properties, so scope must dispatch on the main thread. If scope
        // is cancelled before the delay ends, the button stays hidden.
        scope.launch {
            delay(duration)
            visibility = VISIBLE
            isCloseable = true
        }
    }

    companion object {
        /**
         * Alpha 0x80 gives roughly 50% black.
         */
        private val SCRIM_COLOR = Color.argb(0x80, 0x00, 0x00, 0x00)
        private const val GLYPH = "\u2715" // multiplication X
        private const val GLYPH_SIZE_SP = 18f
        private const val DESCRIPTION = "Close ad"
    }
}
