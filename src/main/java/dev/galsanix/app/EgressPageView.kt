package dev.galsanix.app

import android.widget.LinearLayout

/**
 * Sets the top margin in place and returns the same params for chaining.
 */
private fun LinearLayout.LayoutParams.top(value: Int): LinearLayout.LayoutParams {
    topMargin = value
    return this
}
