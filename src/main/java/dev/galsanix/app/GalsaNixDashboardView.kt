package dev.galsanix.app

import android.widget.LinearLayout

/**
 * Returns the same params so margin setters can be chained.
 */
internal fun LinearLayout.LayoutParams.withTopMargin(value: Int) = apply { topMargin = value }

internal fun LinearLayout.LayoutParams.withStartMargin(value: Int) = apply { marginStart = value }
