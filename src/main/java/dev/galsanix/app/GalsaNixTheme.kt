/*
 * Holds the app's dark palette and helpers that build rounded GradientDrawable backgrounds and
 * apply text, button and dialog styling in code. Sizes are given in dp and converted with
 * Context.dp for the current display. The ripple backgrounds used by buttons wrap the same surface
 * drawable, so a change to surface affects both.
 */
package dev.galsanix.app

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import kotlin.math.roundToInt

/** Converts density-independent pixels to whole pixels on this context's display. */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

internal object GalsaNixTheme {
    // Each color is an opaque ARGB int from Color.rgb. panel and panelRaised are the fills used by
    // surface and styleButton, and white and muted color the dialog button text.
    val black = Color.rgb(0, 0, 0)
    val panel = Color.rgb(17, 17, 19)
    val panelRaised = Color.rgb(26, 26, 29)
    val line = Color.rgb(43, 43, 46)
    val lineQuiet = Color.rgb(29, 29, 31)
    val white = Color.rgb(242, 242, 239)
    val muted = Color.rgb(165, 165, 172)
    val quiet = Color.rgb(137, 137, 146)
    val red = Color.rgb(230, 46, 40)
    val amber = Color.rgb(222, 166, 45)
    val positive = Color.rgb(170, 202, 183)

    // stroke defaults to fill, so the border is invisible unless another color is passed. Example:
    // radiusDp 22 on a display of density 2.75 gives 60.5, which rounds to 61 px.
    fun surface(context: Context, fill: Int = panel, stroke: Int = fill, radiusDp: Int = 22, strokeDp: Int = 1) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = context.dp(radiusDp).toFloat()
            setStroke(context.dp(strokeDp), stroke)
        }

    // This is the same rounded rectangle without setStroke, so it has no border at all.
    fun solidSurface(context: Context, fill: Int, radiusDp: Int = 4) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = context.dp(radiusDp).toFloat()
        }

    fun statusSquare(context: Context, color: Int) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = context.dp(8).toFloat()
        }

    // textSize takes sp, so the result also scales with the user's font size setting.
    fun applyBodyText(view: TextView, sizeSp: Float = 15f, color: Int = white) {
        view.textSize = sizeSp
        view.setTextColor(color)
        view.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    fun applyLabelText(view: TextView, sizeSp: Float = 13f, color: Int = muted) {
        view.textSize = sizeSp
        view.setTextColor(color)
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.letterSpacing = 0.01f
        // Caps are turned off explicitly, which overrides any all-caps style coming from the
        // theme.
        view.isAllCaps = false
    }

    fun applyDisplayText(view: TextView, sizeSp: Float, color: Int = white) {
        view.textSize = sizeSp
        view.setTextColor(color)
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.letterSpacing = -0.025f
    }

    // With a null mask the ripple is masked by the content layer, so the press effect follows the
    // rounded corners. The ripple color is a mostly transparent white.
    fun interactive(
        context: Context,
        fill: Int = panel,
        stroke: Int = fill,
        radiusDp: Int = 18,
    ): Drawable =
        RippleDrawable(
            ColorStateList.valueOf(0x22FFFFFF),
            surface(context, fill, stroke, radiusDp),
            null,
        )

    fun styleButton(button: Button, primary: Boolean) {
        // applyBodyText sets the size and color, and the regular typeface it sets is replaced on
        // the next line.
        applyBodyText(button, 15f, if (primary) black else white)
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        button.isAllCaps = false
        button.letterSpacing = 0f
        // Clearing the state list animator and the background tint stops the theme from adding a
        // press elevation or recoloring the custom background.
        button.stateListAnimator = null
        button.backgroundTintList = null
        // Primary buttons get a white fill with black text, and other buttons get a raised panel
        // with white text.
        button.background = interactive(button.context, if (primary) white else panelRaised, radiusDp = 16)
        button.minHeight = button.context.dp(52)
        button.setPadding(button.context.dp(16), button.context.dp(8), button.context.dp(16), button.context.dp(8))
    }

    // getButton returns null until the dialog has been shown, so the buttons are styled only when
    // this runs after show.
    fun styleDialog(dialog: AlertDialog) {
        dialog.window?.apply {
            setBackgroundDrawable(surface(dialog.context, panelRaised, radiusDp = 28))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setGravity(Gravity.BOTTOM)
            // The width is the screen width minus 24 dp, capped at 560 dp. Example: a 1080 px
            // screen at density 3 gives min(1080 - 72, 1680) = 1008 px.
            setLayout(
                minOf(dialog.context.resources.displayMetrics.widthPixels - dialog.context.dp(24), dialog.context.dp(560)),
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
            // With bottom gravity, y lifts the window 12 dp off the bottom edge. The attributes
            // are written back so that the window applies the change.
            val params = attributes
            params.y = dialog.context.dp(12)
            attributes = params
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            isAllCaps = false
            setTextColor(white)
            minHeight = context.dp(48)
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
            isAllCaps = false
            setTextColor(muted)
            minHeight = context.dp(48)
        }
    }

    // This tints the view's existing background drawable, so it has no visible effect on a view
    // without a background.
    fun tint(view: View, color: Int) {
        view.backgroundTintList = ColorStateList.valueOf(color)
    }
}
