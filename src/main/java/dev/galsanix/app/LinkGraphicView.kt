package dev.galsanix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * Draws a status graphic: an outer ring, two link lines with end markers, and a central disc,
 * coloured from three flags.
 */
class LinkGraphicView(context: Context) : View(context) {
    /**
     * Shared by every draw method, which each set colour, width and style before use; methods that
     * switch to FILL restore STROKE so later strokes are not filled.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.SQUARE
    }

    /**
     * Each setter calls invalidate() so that changing a flag schedules onDraw with the new
     * colours.
     */
    var vpnRunning: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    var wifiValidated: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    var cellularValidated: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps 212dp unless the parent imposes an exact or smaller height; width
        // falls back to the suggested minimum.
        val desiredHeight = context.dp(212)
        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = resolveSize(desiredHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height / 2f
        // For a 1080x636 view, radius = 636 * 0.32 = 203.52, and the faint ring is drawn at 1.32 *
        // radius, about 269.
        val radius = min(width, height) * 0.32f

        drawOuterGeometry(canvas, centerX, centerY, radius)
        drawPath(canvas, centerX, centerY, radius, top = true, active = wifiValidated)
        drawPath(canvas, centerX, centerY, radius, top = false, active = cellularValidated)
        // The core is drawn last so its disc (0.56 * radius) covers the inner line ends at 0.55 *
        // radius.
        drawCore(canvas, centerX, centerY, radius)
    }

    private fun drawOuterGeometry(canvas: Canvas, centerX: Float, centerY: Float, radius: Float) {
        paint.color = GalsaNixTheme.lineQuiet
        paint.strokeWidth = context.dp(1).toFloat()
        canvas.drawCircle(centerX, centerY, radius * 1.32f, paint)

        paint.color = if (vpnRunning) GalsaNixTheme.red else GalsaNixTheme.line
        paint.strokeWidth = context.dp(3).toFloat()
        val oval = RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
        // Canvas angles start at 3 o'clock and run clockwise, so the two 94° arcs are mirror
        // images centred on the right and left.
        canvas.drawArc(oval, -47f, 94f, false, paint)
        canvas.drawArc(oval, 133f, 94f, false, paint)
    }

    // Horizontal link line from the outer edge towards the core, with a square marker at its outer end.
    private fun drawPath(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        radius: Float,
        top: Boolean,
        active: Boolean,
    ) {
        // The top path runs to the left and the bottom one to the right, so the two lines sit
        // diagonally opposite. With radius 200: endX = cx - 330, innerX = cx - 110, y = cy - 36.
        val direction = if (top) -1f else 1f
        val endX = centerX + radius * direction * 1.65f
        val innerX = centerX + radius * direction * 0.55f
        val y = if (top) centerY - radius * 0.18f else centerY + radius * 0.18f
        paint.color = if (active) GalsaNixTheme.white else GalsaNixTheme.line
        paint.strokeWidth = context.dp(2).toFloat()
        canvas.drawLine(endX, y, innerX, y, paint)

        paint.style = Paint.Style.FILL
        paint.color = if (active) GalsaNixTheme.white else GalsaNixTheme.quiet
        val markerSize = context.dp(7).toFloat()
        canvas.drawRect(
            endX - markerSize / 2f,
            y - markerSize / 2f,
            endX + markerSize / 2f,
            y + markerSize / 2f,
            paint,
        )
        paint.style = Paint.Style.STROKE
    }

    private fun drawCore(canvas: Canvas, centerX: Float, centerY: Float, radius: Float) {
        paint.style = Paint.Style.FILL
        paint.color = if (vpnRunning) GalsaNixTheme.red else GalsaNixTheme.panelRaised
        canvas.drawCircle(centerX, centerY, radius * 0.56f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = context.dp(2).toFloat()
        paint.color = if (vpnRunning) GalsaNixTheme.black else GalsaNixTheme.muted
        // The arc spans -42° to 222°, leaving a 96° gap centred at the top, which this vertical
        // stroke passes through.
        canvas.drawLine(centerX, centerY - radius * 0.21f, centerX, centerY + radius * 0.09f, paint)
        val arcRadius = radius * 0.20f
        canvas.drawArc(
            RectF(centerX - arcRadius, centerY - radius * 0.13f, centerX + arcRadius, centerY + radius * 0.27f),
            -42f,
            264f,
            false,
            paint,
        )
    }
}
