package dev.galsanix.core

/** Stable ordered result codes with their wire values. */
enum class CommandOutcome(val wireValue: Int) {
    /**
     * Wire values are explicit, not ordinals, so reordering entries keeps them; none is 0.
     */
    APPLIED(1), ACCEPTED(2), STALE_CATALOG(3), INVALID_SELECTION(4),
    PROVIDER_UNAVAILABLE(5), FAILED(6),
}
