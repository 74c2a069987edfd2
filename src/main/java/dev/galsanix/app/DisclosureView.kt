/*
 * Wraps a content view under a clickable heading that shows or hides it, starting collapsed. Each
 * click flips expanded and calls update(). update() sets the content's visibility and swaps the
 * trailing icon between DOWN and CHEVRON. On API 30 and later, it also sets a spoken state
 * description.
 */
package dev.galsanix.app

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class DisclosureView(context: Context, title: Int, content: View) : LinearLayout(context) {
    private val heading = TextView(context)
    private var expanded = false

    init {
        orientation = VERTICAL
        background = GalsaNixTheme.surface(context)
        heading.setText(title)
        GalsaNixTheme.applyBodyText(heading, 15f)
        heading.gravity = Gravity.CENTER_VERTICAL
        heading.minHeight = context.dp(56)
        heading.setPadding(context.dp(18), context.dp(12), context.dp(16), context.dp(12))
        heading.background = GalsaNixTheme.interactive(context)
        heading.isClickable = true
        heading.isFocusable = true
        heading.setOnClickListener {
            expanded = !expanded
            update(content)
        }
        addView(heading, LayoutParams(-1, -2))
        addView(content, LayoutParams(-1, -2))
        // Runs once at construction so the content starts GONE, taking no space, before any click.
        update(content)
    }

    private fun update(content: View) {
        content.visibility = if (expanded) VISIBLE else GONE
        heading.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            UiIconDrawable(context, if (expanded) UiIconDrawable.Icon.DOWN else UiIconDrawable.Icon.CHEVRON),
            null,
        )
        // stateDescription exists only from API 30, hence the version check. Older versions get no
        // spoken expanded or collapsed state.
        if (Build.VERSION.SDK_INT >= 30) heading.stateDescription =
            context.getString(if (expanded) R.string.expanded else R.string.collapsed)
    }
}
