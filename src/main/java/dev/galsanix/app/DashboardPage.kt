package dev.galsanix.app

/** Top-level destinations of the dashboard. */
internal enum class DashboardPage {
    /**
     * Declaration order sets ordinals; reordering shifts every later entry.
     */
    LINK,
    EGRESS,
    SETUP,
    DIAGNOSTICS,
}
