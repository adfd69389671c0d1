/*
 * Draws a countdown badge: a half-transparent black disc, a white ring arc from twelve o'clock
 * whose sweep is the current fraction of a turn, and the remaining seconds centred inside. update
 * is the only way to change that state; it clamps inputs, refreshes the spoken description and
 * requests a redraw, so callers must call it on each tick.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import io.cloudx.sdk.internal.renderer.CloseButtonMetrics

/**
 * Circular countdown indicator sized like the close button.
 * Draws an arc over a dark scrim with the remaining whole seconds in the centre.
 */
internal class CircularCountdownView(context: Context) : View(context) {

  private var remainingSeconds: Int = 0
  private var fraction: Float = 1f  // 1.0 = full arc, 0.0 = no arc

  /**
   * Offered to the parent for layout; onDraw centres on the real width and height instead.
   */
  val sizePx: Int = CloseButtonMetrics.sizePx(context.resources.displayMetrics.density)

  private val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = SCRIM_COLOR
  }
  private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = Color.WHITE
    strokeWidth = ARC_STROKE_DP * context.resources.displayMetrics.density
    strokeCap = Paint.Cap.ROUND
  }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textAlign = Paint.Align.CENTER
    // scaledDensity makes the digits follow the user's font-size setting.
    textSize = TEXT_SIZE_SP * context.resources.displayMetrics.scaledDensity
    isFakeBoldText = true
  }
  private val arcBounds = RectF()

  init {
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val cx = width / 2f
    val cy = height / 2f
    // Fixed 20 dp radius, e.g. 40 px at density 2, whatever the view's measured size.
    val radius = 20f * context.resources.displayMetrics.density

    canvas.drawCircle(cx, cy, radius, scrimPaint)

    // Half-stroke inset keeps the ring inside the disc: a 5 px stroke at density 2 is inset 2.5
    // px.
    val strokeHalf = arcPaint.strokeWidth / 2f
    arcBounds.set(cx - radius + strokeHalf, cy - radius + strokeHalf,
        cx + radius - strokeHalf, cy + radius - strokeHalf)
    // Fraction 0.25 sweeps 90 degrees clockwise, ending at three o'clock; useCenter false draws no
    // wedge.
    canvas.drawArc(arcBounds, ARC_START_ANGLE, fraction * 360f, false, arcPaint)

    // Centre the text vertically using the font ascent and descent
    val textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f
    canvas.drawText(remainingSeconds.toString(), cx, textY, textPaint)
  }

  /**
   * @param secondsRemaining whole seconds left, clamped to at least 0
   * @param fraction         arc fraction, clamped to [0..1]
   */
  fun update(secondsRemaining: Int, fraction: Float) {
    this.remainingSeconds = secondsRemaining.coerceAtLeast(0)
    this.fraction = fraction.coerceIn(0f, 1f)
    contentDescription = "$remainingSeconds seconds remaining"
    invalidate()
  }

  private companion object {
    const val ARC_START_ANGLE = -90f    // 12-o'clock
    const val ARC_STROKE_DP = 2.5f
    const val TEXT_SIZE_SP = 14f
    val SCRIM_COLOR: Int = Color.argb(128, 0, 0, 0)
  }
}
