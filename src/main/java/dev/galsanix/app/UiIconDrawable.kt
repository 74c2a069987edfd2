/*
 * Draws one of eight line icons as a stroked Drawable on a 24-by-24 unit grid that is stretched to
 * fill the bounds. The constructor fixes the icon and the stroke style. setAlpha and
 * setColorFilter change the one shared Paint and ask for a redraw. draw then strokes the chosen
 * shape with that Paint, so alpha and filter apply to every icon alike.
 */
package dev.galsanix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

class UiIconDrawable(
    context: Context,
    private val icon: Icon,
    color: Int = GalsaNixTheme.muted
) : Drawable() {
    /**
     * Width and height both report this value, so the icon is square unless a caller sets other
     * bounds.
     */
    private val size = context.dp(24)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        // The width is in grid units and scales with the canvas in draw: 48-pixel bounds give a
        // scale of 2, so strokes come out 3.4 pixels wide.
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Required by Drawable")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        // The matching restore undoes the translate, the scale and the LINK rotation, so none of
        // them leaks into the caller's canvas.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (icon) {
            Icon.LINK -> {
                canvas.rotate(-42f, 12f, 12f)
                canvas.drawPath(Path().apply {
                    moveTo(10f, 7f); lineTo(7f, 7f); cubicTo(0.3f, 7f, 0.3f, 17f, 7f, 17f); lineTo(10f, 17f)
                    moveTo(14f, 7f); lineTo(17f, 7f); cubicTo(23.7f, 7f, 23.7f, 17f, 17f, 17f); lineTo(14f, 17f)
                    moveTo(8f, 12f); lineTo(16f, 12f)
                }, paint)
            }
            Icon.ROUTES -> {
                canvas.drawPath(Path().apply {
                    moveTo(5f, 20f); lineTo(5f, 8f); quadTo(5f, 4f, 9f, 4f); lineTo(20f, 4f)
                    moveTo(16f, 1f); lineTo(20f, 4f); lineTo(16f, 7f)
                    moveTo(5f, 16f); lineTo(20f, 16f)
                    moveTo(16f, 12f); lineTo(20f, 16f); lineTo(16f, 20f)
                }, paint)
            }
            Icon.SETTINGS -> {
                // Each pair is a row y and its knob x. The line is cut 2.5 units on each side of
                // the knob so it stops at the circle, for example 3 to 5.5 and 10.5 to 21 on the
                // first row.
                listOf(5f to 8f, 12f to 16f, 19f to 10f).forEach { (y, knob) ->
                    canvas.drawLine(3f, y, knob - 2.5f, y, paint)
                    canvas.drawLine(knob + 2.5f, y, 21f, y, paint)
                    canvas.drawCircle(knob, y, 2.5f, paint)
                }
            }
            Icon.WIFI -> {
                // Android arc angles run clockwise from three o'clock, so 220 to 320 degrees is a
                // cap centered on straight up.
                canvas.drawArc(1f, 4f, 23f, 22f, 220f, 100f, false, paint)
                canvas.drawArc(5f, 9f, 19f, 23f, 220f, 100f, false, paint)
                canvas.drawArc(9f, 14f, 15f, 20f, 220f, 100f, false, paint)
                // With round caps, the point draws as a dot one stroke wide.
                canvas.drawPoint(12f, 19f, paint)
            }
            Icon.MOBILE -> {
                (0..3).forEach { bar ->
                    val x = 4f + bar * 5f
                    // The bars stand at x 4, 9, 14 and 19, all from y 20, and reach up to 17, 13,
                    // 9 and 5, so each is 4 units taller than the one before.
                    canvas.drawLine(x, 20f, x, 17f - bar * 4f, paint)
                }
            }
            Icon.CHEVRON -> canvas.drawPath(Path().apply { moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f) }, paint)
            Icon.DOWN -> canvas.drawPath(Path().apply { moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f) }, paint)
            Icon.CHECK -> canvas.drawPath(Path().apply { moveTo(5f, 12f); lineTo(10f, 17f); lineTo(19f, 7f) }, paint)
        }
        canvas.restore()
    }

    enum class Icon { LINK, ROUTES, SETTINGS, WIFI, MOBILE, CHEVRON, DOWN, CHECK }
}
