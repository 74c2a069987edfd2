/*
 * Outcome codes for an egress command, from applied through failed.
 */
package dev.galsanix.app

enum class EgressCommandNotice {
    APPLIED,
    ACCEPTED,
    STALE_CATALOG,
    INVALID_SELECTION,
    PROVIDER_UNAVAILABLE,
    FAILED,
}
