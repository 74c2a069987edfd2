package dev.galsanix.app

import android.app.AlertDialog
import android.widget.LinearLayout

/**
 * Chainable margin setters that mutate and return the same params object.
 */
private fun LinearLayout.LayoutParams.top(value: Int): LinearLayout.LayoutParams = apply { topMargin = value }

private fun LinearLayout.LayoutParams.start(value: Int): LinearLayout.LayoutParams = apply { marginStart = value }

private fun AlertDialog.applyGalsaNixStyle() = GalsaNixTheme.styleDialog(this)
